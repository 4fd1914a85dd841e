/*
 * One Deferred chain step; returns a new result, or null to keep it.
 */
package com.sylaza.beluga.async;

public interface Deferrable {
    Object callDeferred(Object result);
}
