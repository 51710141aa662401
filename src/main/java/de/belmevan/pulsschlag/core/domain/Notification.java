/*
 * Holds one activity notification read from JSON by Jackson: who acted, on which document or
 * image, an optional comment preview, the notification type and a timestamp. Setting the date
 * through setDate also stores a relative date string. getFormattedText later fills a localized
 * template chosen by type, appends that date string, then bolds and colours the author name and
 * document title and greys the date. The styled text is built once and cached in a transient
 * field, so type, author and date must be set before it is first requested.
 */
package de.belmevan.pulsschlag.core.domain;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;
import de.belmevan.pulsschlag.core.types.NotificationType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Notification implements Serializable {

    /**
     * Fixed at 1; changing it makes instances serialized under the old value fail to load.
     */
    private static final long serialVersionUID = 1L;

    /* Ids */
    @JsonIgnore
    private String id;

    /* Date */
    private Date date;

    /* User */
    @JsonProperty("user")
    private User author;

    /* Document Content */
    @JsonProperty("document_id")
    private Long documentIdentifier;

    /**
     * Used both as a template argument and as the search text for the bold title span in
     * getFormattedText.
     */
    @JsonProperty("document_title")
    private String documentTitle;

    @JsonProperty("image")
    private Image image;

    /**
     * Only passed into the comment templates; it is never styled.
     */
    @JsonProperty("comment_preview")
    private String comment;

    /* Notification */
    @JsonProperty("type")
    private NotificationType type;

    /* formatted Output */
    @JsonIgnore
    private transient SpannableStringBuilder formattedText;

    /**
     * Unlike formattedText this is not transient, so it survives Java serialization; it reflects
     * the moment setDate ran and does not age afterwards.
     */
    @JsonIgnore
    private String formattedDate;

    public Notification() {
        // Jackson builds instances through this constructor and ignores id, so a deserialized
        // notification keeps this random UUID unless setId replaces it.
        id = UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Jackson sends the JSON "timestamp" field through UnixTimestampDeserializer into this setter,
     * so formattedDate is filled during deserialization.
     */
    @JsonProperty("timestamp")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    public void setDate(Date date) {
        this.date = date;
        // Rendered relative to the current time, e.g. a date five minutes back gives "5 minutes
        // ago" in English; date must not be null.
        this.formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Long getDocumentIdentifier() {
        return documentIdentifier;
    }

    public void setDocumentIdentifier(Long documentIdentifier) {
        this.documentIdentifier = documentIdentifier;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFormattedDate() {
        return this.formattedDate;
    }

    /**
     * A value set after getFormattedText has run does not reach the cached text.
     */
    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    /**
     * True for exactly the four LOTTERY_ types; every other type, including null, gives false.
     */
    public boolean isLottery() {
        return this.type == NotificationType.LOTTERY_CLICK ||
               this.type == NotificationType.LOTTERY_MEDIA ||
               this.type == NotificationType.LOTTERY_QUESTION ||
               this.type == NotificationType.LOTTERY_TAG;
    }

    /**
     * Build the Formatted Text for this Notification
     */
    public SpannableStringBuilder getFormattedText(Resources resources) {
        // Built once; later calls return the cached builder even if resources or fields changed.
        // Being transient, the cache starts null again in a Java-deserialized copy and is rebuilt
        // here.
        if (this.formattedText == null) {

            this.formattedText = new SpannableStringBuilder();
            String notification = null;

            // Each case picks a string resource by type and fills its placeholders in order,
            // author name first, then the document title and/or the comment where that template
            // takes them. Switching on a null type throws NullPointerException, so type must be
            // set.
            switch (this.type) {
                case LIKE_DOCUMENT:
                    notification = String.format(
                            resources.getString(R.string.notifications_document_like),
                            this.author.getName(), this.documentTitle);
                    break;

                case LIKE_IMAGE:
                    notification = String.format(
                            resources.getString(R.string.notifications_image_like),
                            this.author.getName());
                    break;

                case COMMENT_DOCUMENT:
                    notification = String.format(
                            resources.getString(R.string.notifications_document_comment),
                            this.author.getName(), this.documentTitle, this.comment);
                    break;

                case COMMENT_IMAGE:
                    notification = String.format(
                            resources.getString(R.string.notifications_image_comment),
                            this.author.getName(), this.comment);
                    break;

                case NEW_FOLLOWER:
                    notification = String.format(resources.getString(R.string.notifications_follow),
                            this.author.getName());
                    break;
                    
                // The four lottery cases pass the same arguments and differ only in the resource.
                case LOTTERY_CLICK:
                    notification = String.format(
                            resources.getString(R.string.notifications_lottery_click),
                            this.author.getName(), this.documentTitle);
                    break;
                    
                case LOTTERY_MEDIA:
                    notification = String.format(
                            resources.getString(R.string.notifications_lottery_media),
                            this.author.getName(), this.documentTitle);
                    break;
                    
                case LOTTERY_QUESTION:
                    notification = String.format(
                            resources.getString(R.string.notifications_lottery_question),
                            this.author.getName(), this.documentTitle);
                    break;
                    
                case LOTTERY_TAG:
                    notification = String.format(
                            resources.getString(R.string.notifications_lottery_tag),
                            this.author.getName(), this.documentTitle);
                    break;
            }

            // Set Notification Text
            this.formattedText.append(notification).append(" ").append(this.formattedDate);

            // Set the Date the Right Side with Style
            this.formattedText.setSpan(
                    new ForegroundColorSpan(resources.getColor(R.color.lightgrey)),
                    this.formattedText.length() - this.formattedDate.length(),
                    this.formattedText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Set the UserName with Style
            int index = this.formattedText.toString().indexOf(this.author.getName());
            // The text is the filled template, a space and formattedDate; the grey span set just
            // above covers its last formattedDate.length() characters, e.g. a 30-character text
            // ending in a 13-character date greys 17 to 30. indexOf then finds the first
            // occurrence of the name, and a 4-character name at index 0 is styled from 0 to 4.
            this.formattedText.setSpan(new StyleSpan(Typeface.BOLD), index,
                    index + this.author.getName().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Bold and colour need separate span objects; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at either edge outside the span.
            this.formattedText.setSpan(
                    new ForegroundColorSpan(resources.getColor(R.color.flash)),
                    index,
                    index + this.author.getName().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Set the Document Title with Style
            if(this.documentTitle != null){
                // Like the name, only the first occurrence of the title in the full text is
                // styled.
                index = this.formattedText.toString().indexOf(this.documentTitle);
                // Image and follower templates take no title, so it may be absent; -1 skips
                // styling rather than passing a negative start to setSpan.
                if (index != -1) {
                    this.formattedText.setSpan(new StyleSpan(Typeface.BOLD), index,
                            index + this.documentTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    
                    this.formattedText.setSpan(
                            new ForegroundColorSpan(resources.getColor(R.color.flash)), index,
                            index + this.documentTitle.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // The same builder instance is returned on every call, so edits made by a caller change
        // the cached text.
        return this.formattedText;
    }

}
