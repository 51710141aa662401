/*
 * Profile of a user as sent in JSON: name, gender, avatar, follow state and counters. Jackson
 * fills the annotated fields, while Builder and the chained setters, each returning the same
 * instance, let code create or update a user. The primitive flag and counters read false or 0 when
 * their key is absent.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private Long id;

    @JsonProperty("name")
    private String name;

    /* "male" or "female" */
    @JsonProperty("gender")
    private String gender;

    @JsonProperty("avatar")
    private Image avatar;

    /* true when the logged-in user follows this user */
    @JsonProperty("followed")
    private boolean followedByLoggedInUser;

    /* how many users this user follows */
    @JsonProperty("follows")
    private int follows;

    @JsonProperty("followers")
    private int followers;

    @JsonProperty("document_count")
    private int documentCount;

    /**
     * Returns a blank user whose id, name, gender and avatar are null and whose counters are 0.
     */
    public static User Builder() {
        return new User();
    }

    public Long getId() {
        return id;
    }

    public User setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public User setName(String name) {
        this.name = name;
        return this;
    }

    public User setGender(String gender) {
        this.gender = gender;
        return this;
    }

    /**
     * Kept out of JSON, since Jackson would otherwise write the getter as a "male" property next
     * to "gender".
     */
    @JsonIgnore
    public boolean isMale() {
        // Every value but "female" counts as male, a null or missing gender included: "male" gives
        // true, null gives true, "female" gives false.
        return !"female".equals(gender);
    }

    public Image getAvatar() {
        return avatar;
    }

    public User setAvatar(Image avatar) {
        this.avatar = avatar;
        return this;
    }

    public boolean isFollowedByLoggedInUser() {
        return followedByLoggedInUser;
    }

    public User setFollowedByLoggedInUser(boolean followedByLoggedInUser) {
        this.followedByLoggedInUser = followedByLoggedInUser;
        return this;
    }

    public int getFollows() {
        return follows;
    }

    public User setFollows(int follows) {
        this.follows = follows;
        return this;
    }

    public int getFollowers() {
        return followers;
    }

    public User setFollowers(int followers) {
        this.followers = followers;
        return this;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public User setDocumentCount(int documentCount) {
        this.documentCount = documentCount;
        return this;
    }
}
