/*
 * Mutable builder that collects a contact's values through chained setters, each returning the
 * builder, and passes itself to Contact's constructor in build(). Contact reads the builder's
 * getters, so any value left unset reaches Contact as null, false or zero. setFrom seeds the
 * builder from an existing Contact so a caller can change a few fields and build a new one.
 */
package com.sylaza.beluga.contacts;

import java.util.List;

public class ContactBuilder {
    
    private String androidId;
    private String belugaId;
    private String displayName;
    /**
     * Stored as given, not copied. Contact copies it into an immutable list at build time, so
     * later changes to this list reach only contacts built afterwards.
     */
    private List<ContactEmailAddress> emailAddresses;
    private List<ContactPhoneNumber> phoneNumbers;
    /**
     * When left null, Contact derives the sort key from the display name.
     */
    private String sortKey;
    private String firstName;
    private String lastName;
    private String belugaImageHash;
    private boolean isInVisibleGroup;
    private int phoneTimesContacted;
    private long phoneLastContactTime;
    private int belugaContactScore;
    private long belugaCreatedTimeMicroSeconds;
    private boolean isFavorite;
    
    /**
     * Copies the name parts, lists, sort key, ids, image hash, flags, score and creation time.
     * Phone times contacted and last contact time are not copied and keep whatever this builder
     * already holds. The copied sort key is the contact's already-derived key, so changing the
     * display name afterwards does not change the sort key unless setSortKey is also called.
     */
    public ContactBuilder setFrom(Contact contact){
        this.androidId = contact.getAndroidId();
        this.belugaId = contact.getBelugaId();
        this.displayName = contact.getName().getDisplayName();
        this.firstName = contact.getName().getFirstName();
        this.lastName = contact.getName().getLastName();
        this.sortKey = contact.getSortKey();
        this.emailAddresses = contact.getEmailAddresses();
        this.phoneNumbers = contact.getPhoneNumbers();
        this.belugaImageHash = contact.getBelugaImageHash();
        this.isInVisibleGroup = contact.getIsInVisibleGroup();
        this.belugaContactScore = contact.getBelugaContactScore();
        this.isFavorite = contact.getIsFavorite();
        this.belugaCreatedTimeMicroSeconds = contact.getBelugaCreatedTimeMicroSeconds();
        return(this);
    }

    public String getAndroidId() {
        return androidId;
    }

    public ContactBuilder setAndroidId(String androidId) {
        this.androidId = androidId;
        return (this);
    }

    public String getBelugaId() {
        return belugaId;
    }

    public ContactBuilder setBelugaId(String belugaId) {
        this.belugaId = belugaId;
        return (this);
    }

    public String getDisplayName() {
        return displayName;
    }

    public ContactBuilder setDisplayName(String name) {
        this.displayName = name;
        return (this);
    }

    public List<ContactEmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    public ContactBuilder setEmailAddresses(List<ContactEmailAddress> emailAddresses) {
        this.emailAddresses = emailAddresses;
        return (this);
    }

    public List<ContactPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public ContactBuilder setPhoneNumbers(List<ContactPhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
        return (this);
    }

    public String getSortKey() {
        return sortKey;
    }

    public ContactBuilder setSortKey(String sortKey) {
        this.sortKey = sortKey;
        return (this);
    }

    public String getFirstName() {
        return firstName;
    }

    public ContactBuilder setFirstName(String firstName) {
        this.firstName = firstName;
        return (this);
    }
    
    public String getLastName(){
        return(lastName);
    }
    
    public ContactBuilder setLastName(String lastName){
        this.lastName=lastName;
        return(this);
    }

    public String getBelugaImageHash() {
        return belugaImageHash;
    }

    public ContactBuilder setBelugaImageHash(String belugaImageHash) {
        this.belugaImageHash = belugaImageHash;
        return (this);
    }

    public boolean getIsInVisibleGroup() {
        return isInVisibleGroup;
    }

    public ContactBuilder setIsInVisibleGroup(boolean inVisibleGroup) {
        this.isInVisibleGroup = inVisibleGroup;
        return (this);
    }

    public int getPhoneTimesContacted() {
        return phoneTimesContacted;
    }

    public ContactBuilder setPhoneTimesContacted(int phoneTimesContacted) {
        this.phoneTimesContacted = phoneTimesContacted;
        return(this);
    }

    public long getPhoneLastContactTime() {
        return phoneLastContactTime;
    }

    public ContactBuilder setPhoneLastContactTime(long phoneLastContactTime) {
        this.phoneLastContactTime = phoneLastContactTime;
        return(this);
    }

    public int getBelugaContactScore() {
        return belugaContactScore;
    }

    public ContactBuilder setBelugaContactScore(int belugaContactScore) {
        this.belugaContactScore = belugaContactScore;
        return(this);
    }

    public boolean getIsFavorite() {
        return isFavorite;
    }

    public ContactBuilder setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
        return(this);
    }

    public long getBelugaCreatedTimeMicroSeconds() {
        return belugaCreatedTimeMicroSeconds;
    }

    public ContactBuilder setBelugaCreatedTimeMicroSeconds(long belugaCreatedTimeMicroSeconds) {
        this.belugaCreatedTimeMicroSeconds = belugaCreatedTimeMicroSeconds;
        return(this);
    }

    /**
     * Each call creates a new Contact from the current values, so one builder can produce several
     * contacts.
     */
    public Contact build(){
        return(new Contact(this));
    }
}
