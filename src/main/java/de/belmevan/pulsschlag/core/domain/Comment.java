/*
 * A comment on a document or image. It is either read from JSON with its author and a timestamp in
 * seconds, or built locally through Builder and the chained setters before being posted.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private Long id;

    @JsonProperty("text")
    private String comment;

    @JsonProperty("user")
    private User author;

    /**
     * The timestamp arrives in seconds and goes through UnixTimestampDeserializer.
     */
    @JsonProperty("timestamp")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date date;

    /**
     * A locally written comment has no server timestamp, so it gets the current time.
     */
    public static Comment Builder() {
        Comment comment = new Comment();
        comment.date = new Date();
        return comment;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Setters return this for chaining, e.g.
     * Comment.Builder().setComment(text).setAuthor(Preferences.me()).
     */
    public Comment setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public User getAuthor() {
        return author;
    }

    public Comment setAuthor(User author) {
        this.author = author;
        return this;
    }
}
