/*
 * A document image mapped from JSON, with URLs, likes and comments. switchLikeStatus changes the
 * local state and sends the like to the server, while addComment changes only the local state.
 * Document's snapshot methods call these and then copy the result back. removeUser is
 * package-private and shared with Document.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.network.HttpClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Image implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private Long id;

    /* URLs of the small and the large version */
    @JsonProperty("thumb")
    private String thumb;

    @JsonProperty("large")
    private String large;

    @JsonProperty("title")
    private String title;

    @JsonProperty("copyright")
    private String copyright;

    @JsonProperty("like_count")
    private int likeCount;

    @JsonProperty("liked")
    private boolean likedByLoggedInUser;

    /* the latest users who liked the image */
    @JsonProperty("likes")
    private List<User> previewForLikes = new ArrayList<User>();

    @JsonProperty("comment_count")
    private int commentCount;

    @JsonProperty("comments")
    private List<Comment> comments = new ArrayList<Comment>();

    public static Image Builder() {
        return new Image();
    }

    public Long getId() {
        return id;
    }

    public Image setId(Long id) {
        this.id = id;
        return this;
    }

    public String getThumb() {
        return thumb;
    }

    public String getLarge() {
        return large;
    }

    public String getTitle() {
        return title;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public boolean isLikedByLoggedInUser() {
        return likedByLoggedInUser;
    }

    public List<User> getPreviewForLikes() {
        return previewForLikes;
    }

    public void setPreviewForLikes(List<User> previewForLikes) {
        // Stores a copy of the caller's list, and an empty list for null.
        this.previewForLikes = previewForLikes != null ? new ArrayList<User>(previewForLikes) : new ArrayList<User>();
    }

    public int getCommentCount() {
        return commentCount;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /** Appends a comment written here (the server gets it through postCommentForImage). */
    public void addComment(Comment comment) {
        // Changes only local state; Document.addComment sends the comment with
        // postCommentForImage.
        comments.add(comment);
        commentCount++;
    }

    /**
     * Likes or unlikes the image for the logged-in user: flips the state, the count and the own
     * entry in the like preview, and sends it to the server.
     */
    public void switchLikeStatus() {
        likedByLoggedInUser = !likedByLoggedInUser;
        User me = Preferences.me();
        // Removing the own entry before adding it keeps the user in the preview at most once.
        removeUser(previewForLikes, me);
        if (likedByLoggedInUser) {
            likeCount++;
            if (me != null) {
                previewForLikes.add(0, me);
            }
            HttpClient.shared().likeImage(this);
        } else {
            // Clamped at 0 so the count never goes negative.
            likeCount = Math.max(0, likeCount - 1);
            HttpClient.shared().unlikeImage(this);
        }
    }

    /**
     * Matches by id, not by reference, so a user parsed from another response is still found;
     * every matching entry is removed. A null user or id removes nothing.
     */
    static void removeUser(List<User> users, User user) {
        if (user == null || user.getId() == null) {
            return;
        }
        for (Iterator<User> it = users.iterator(); it.hasNext(); ) {
            if (user.getId().equals(it.next().getId())) {
                it.remove();
            }
        }
    }
}
