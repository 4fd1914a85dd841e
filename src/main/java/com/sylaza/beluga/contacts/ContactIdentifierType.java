/*
 * Names the two identifier kinds as a standalone enum, separate from
 * ContactIdentifier.IdentifierType.
 */
package com.sylaza.beluga.contacts;

public enum ContactIdentifierType {EMAIL_ADDRESS, PHONE_NUMBER;}
