/*
 * URLSpan subclass with no added behaviour; its own type marks poll links.
 */
package com.sylaza.beluga.polls;

import android.text.style.URLSpan;

public class PollSpan extends URLSpan {
    public PollSpan(String url) {
        super(url);
    }
}
