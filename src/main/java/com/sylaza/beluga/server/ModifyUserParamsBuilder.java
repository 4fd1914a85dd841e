/*
 * Chainable builder whose setters return this. build() passes the builder to ModifyUserParams,
 * which copies the three current values, and any field never set stays null, so the matching
 * has-method reports false.
 */
package com.sylaza.beluga.server;

public class ModifyUserParamsBuilder {
    private String userId;
    private String firstName;
    private String lastName;

    public String getUserId() {
        return userId;
    }

    public ModifyUserParamsBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public ModifyUserParamsBuilder setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public ModifyUserParamsBuilder setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }


    public ModifyUserParams build() {
        return new ModifyUserParams(this);
    }
}
