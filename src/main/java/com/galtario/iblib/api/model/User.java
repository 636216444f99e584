/*
 * Signed-in user profile decoded by Gson, tying together the nested flags, session, preferences
 * and subscription objects. Most getters return stored values directly. The welcome flag is kept
 * as a string and turned into a boolean by ServerResponseValidator. Boolean properties have both
 * getX and isX accessors that return the same field.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.network.ServerResponseValidator;

public class User {

    @SerializedName("id")
    private long id;

    @SerializedName("email_address")
    private String email;

    @SerializedName("is_artist")
    private boolean isArtist;

    /**
     * Stored as the raw string. isShowWelcomeMessage gives the interpreted boolean and
     * getShowWelcome the unconverted text.
     */
    @SerializedName("show_welcome")
    private String showWelcome;

    @SerializedName("verified")
    private boolean verified;

    @SerializedName("tester")
    private boolean tester;

    @SerializedName("flags")
    private Flags flags;

    @SerializedName("session")
    private Session session;

    @SerializedName("token")
    private String token;

    @SerializedName("premium")
    private boolean premium;

    @SerializedName("preferences")
    private Preferences preferences;

    @SerializedName("subscription")
    private Subscription subscription;

    /**
     * The Boolean arguments are unboxed into primitive fields, so passing null for isArtist,
     * verified or tester throws a NullPointerException. Premium, session, preferences and
     * subscription are not set here and stay false or null.
     */
    public User(long id, String email, Boolean isArtist, String showWelcome, Boolean verified, Boolean tester, String token, Flags flags) {
        this.id = id;
        this.email = email;
        this.isArtist = isArtist;
        this.showWelcome = showWelcome;
        this.verified = verified;
        this.tester = tester;
        this.token = token;
        this.flags = flags;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public boolean getArtist() {
        return isArtist;
    }

    public String getShowWelcome() {
        return showWelcome;
    }

    public boolean getVerified() {
        return verified;
    }

    public boolean getTester() {
        return tester;
    }

    public String getToken() {
        return token;
    }

    public boolean isShowWelcomeMessage() {
        return ServerResponseValidator.validateShowWelcomeFlag(showWelcome);
    }

    public boolean isArtist() {
        return isArtist;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isTester() {
        return tester;
    }

    public Session getSession() {
        return session;
    }

    public boolean isPremium() {
        return premium;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * The only nested object with a setter, so the subscription is the one part that can be
     * replaced after decoding.
     */
    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public Flags getFlags() {
        return flags;
    }
}
