/*
 * A feed post mapped from JSON, plus the state the screens build from it. Images load in pages
 * through loadMoreImagesWithHandler. Likes and comments change locally first and are then sent
 * through HttpClient. A snapshot delegates both to its first image and copies that image's counts
 * and lists back through updateSnapshot. The getFormatted* methods build display text and, as a
 * side effect, rebuild likeMap, commentMap and commentRangeList, so those getters reflect only the
 * last formatting call.
 */
package de.belmevan.pulsschlag.core.domain;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.extras.Range;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A post of the feed. A snapshot is a post around one image: its likes and comments are those of
 * that image (updateSnapshot copies them over once the image's details are loaded).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Document implements Serializable {

    private static final long serialVersionUID = 1L;

    /* at most this many names are written in the like text */
    private static final int MAX_LIKE_NAMES = 4;

    /* the feed cell shows the last two comments */
    private static final int PREVIEW_COMMENTS = 2;

    /**
     * The number of images requested per page when loadAll is false.
     */
    private static final int IMAGE_PAGE_SIZE = 10;

    @JsonProperty("id")
    private Long id;

    @JsonProperty("title")
    private String title;

    /* the start of the text, shown in the feed */
    @JsonProperty("teaser")
    private String teaser;

    /* the full text (HTML with links), shown in the details */
    @JsonProperty("text")
    private String text;

    @JsonProperty("timestamp")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date date;

    @JsonProperty("user")
    private User author;

    @JsonProperty("poi")
    private Poi poi;

    @JsonProperty("category")
    private Category category;

    /**
     * The lists start empty, so a response without these fields leaves empty lists rather than
     * null.
     */
    @JsonProperty("tags")
    private List<Tag> tags = new ArrayList<Tag>();

    /* the images loaded so far; image_count says how many the document has */
    @JsonProperty("images")
    private List<Image> images = new ArrayList<Image>();

    /**
     * Can exceed images.size() until the remaining pages are loaded.
     */
    @JsonProperty("image_count")
    private int imageCount;

    @JsonProperty("like_count")
    private int likeCount;

    @JsonProperty("liked")
    private boolean likedByLoggedInUser;

    /* the latest users who liked the document, newest first */
    @JsonProperty("likes")
    private List<User> likes = new ArrayList<User>();

    @JsonProperty("comment_count")
    private int commentCount;

    /* comments, oldest first: the latest ones in a feed, all of them in the details */
    @JsonProperty("comments")
    private List<Comment> comments = new ArrayList<Comment>();

    @JsonProperty("sponsored")
    private boolean sponsored;

    @JsonProperty("snapshot")
    private boolean snapshot;

    @JsonProperty("portal_url")
    private String portalLink;

    @JsonProperty("lottery")
    private Lottery lottery;

    /* set once a snapshot has taken over its image's likes and comments */
    @JsonIgnore
    private boolean snapshotInitialized = false;

    /**
     * likeMap, commentMap and commentRangeList are not part of the JSON; they are rebuilt on every
     * call of the matching getFormatted* method.
     */
    @JsonIgnore
    private Map<Range, User> likeMap = new LinkedHashMap<Range, User>();

    @JsonIgnore
    private Map<Range, User> commentMap = new LinkedHashMap<Range, User>();

    @JsonIgnore
    private List<Range> commentRangeList = new ArrayList<Range>();

    /**
     * Transient, so after Java deserialization it is false again and a load interrupted in the old
     * instance cannot block new loads.
     */
    @JsonIgnore
    private transient boolean loadingImages = false;

    /**
     * Returns an empty document, typically filled through setId.
     */
    public static Document Builder() {
        return new Document();
    }

    public Long getId() {
        return id;
    }

    public Document setId(Long id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    /** The date relative to now, e.g. "vor 5 Minuten". */
    @JsonIgnore
    public String getFormattedDate() {
        // A missing date gives an empty string instead of failing.
        if (date == null) {
            return "";
        }
        // The span is measured against the current time on every call, so the text changes as time
        // passes.
        return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }

    public User getAuthor() {
        return author;
    }

    public Poi getPoi() {
        return poi;
    }

    public Category getCategory() {
        return category;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    public Lottery getLottery() {
        return lottery;
    }

    public String getPortalLink() {
        return portalLink;
    }

    /** The title in bold, then the teaser text. */
    @JsonIgnore
    public SpannableStringBuilder getFormattedTeaserText(Resources resources) {
        // The bold span covers only the title. It is set before the teaser is appended, and
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps appended text from extending it.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (title != null) {
            sb.append(title);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (teaser != null && !teaser.isEmpty()) {
            // The separating space is added only when a title precedes the teaser.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(teaser);
        }
        return sb;
    }

    /* ---------- Images ---------- */

    public List<Image> getImages() {
        return images;
    }

    /** How many images the document has, loaded or not. */
    @JsonIgnore
    public int getImageCount() {
        // The larger of the two, e.g. image_count absent (0) with 3 images loaded gives 3, so a
        // low server count never hides loaded images.
        return Math.max(imageCount, images.size());
    }

    public Document addImage(Image image) {
        images.add(image);
        // Keeps the count at least the list size after appending.
        imageCount = Math.max(imageCount, images.size());
        return this;
    }

    public Document addImageOnFirstPosition(Image image) {
        images.add(0, image);
        // A front insert always counts as a new image, e.g. a count of 12 with 10 loaded becomes
        // 13.
        imageCount++;
        return this;
    }

    /**
     * Loads the next images of the document (all missing ones when loadAll is set) and runs the
     * maker when the load is over (also when it failed or all images were there already).
     * Nothing happens while a load of this document runs.
     */
    public void loadMoreImagesWithHandler(final Maker maker, boolean loadAll) {
        // The offset is taken before the request; the response is appended only if the list still
        // has this size, so images are not inserted at wrong positions when the list changed in
        // between.
        final int offset = images.size();
        // A second call during a running load returns without ever calling its own maker.
        if (loadingImages) {
            return;
        }
        // Nothing left to load: the maker runs synchronously, before this method returns.
        if (offset >= getImageCount()) {
            if (maker != null) {
                maker.make();
            }
            return;
        }
        loadingImages = true;
        // E.g. 25 images with 10 loaded: loadAll requests 15, otherwise 10 (the last page may
        // return fewer).
        int limit = loadAll ? getImageCount() - offset : IMAGE_PAGE_SIZE;
        HttpClient.shared().getImagesForDocument(this, offset, limit, new ResponseHandler<List<Image>>() {
            @Override
            public void onSuccess(List<Image> response) {
                // Reset before the maker runs, so the maker can start the next load.
                loadingImages = false;
                // A null response or a list that changed since the request is skipped, but the
                // maker still runs.
                if (images.size() == offset && response != null) {
                    images.addAll(response);
                }
                if (maker != null) {
                    maker.make();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                loadingImages = false;
                if (maker != null) {
                    maker.make();
                }
            }
        });
    }

    /* ---------- Snapshot ---------- */

    public boolean isSnapshot() {
        return snapshot;
    }

    @JsonIgnore
    public Image getSnapshotImage() {
        // The snapshot image is the first loaded image; it is null until any image is loaded.
        return images.isEmpty() ? null : images.get(0);
    }

    /** A snapshot is fully initialized once its image's likes and comments are taken over. */
    @JsonIgnore
    public boolean isFullyInitialized() {
        // Documents that are not snapshots always count as initialized.
        return !snapshot || snapshotInitialized;
    }

    /** Takes over the likes and comments of the snapshot image. */
    public void updateSnapshot() {
        Image image = getSnapshotImage();
        // Without a loaded image, the document stays uninitialized.
        if (image == null) {
            return;
        }
        likeCount = image.getLikeCount();
        likedByLoggedInUser = image.isLikedByLoggedInUser();
        // Copies the lists, so later changes to the image's lists do not show up here until the
        // next updateSnapshot.
        likes = new ArrayList<User>(image.getPreviewForLikes());
        commentCount = image.getCommentCount();
        comments = new ArrayList<Comment>(image.getComments());
        snapshotInitialized = true;
    }

    /** Takes over what another copy of this snapshot (e.g. the gallery's) has changed. */
    public void updateSnapshotWithDocument(Document other) {
        // The lists are new, but their Image, User and Comment objects are shared with the other
        // document. Title, text, the snapshot flag and the other fields are not copied.
        images = new ArrayList<Image>(other.images);
        imageCount = other.imageCount;
        likeCount = other.likeCount;
        likedByLoggedInUser = other.likedByLoggedInUser;
        likes = new ArrayList<User>(other.likes);
        commentCount = other.commentCount;
        comments = new ArrayList<Comment>(other.comments);
        snapshotInitialized = other.snapshotInitialized;
    }

    /* ---------- Likes ---------- */

    public int getLikeCount() {
        return likeCount;
    }

    public boolean isLikedByLoggedInUser() {
        return likedByLoggedInUser;
    }

    /** Takes the loaded likes as the users named in the like text and builds that text. */
    public void addAndInitializeLikes(List<User> users, Resources resources) {
        // A null list is taken as no named users.
        likes = users != null ? new ArrayList<User>(users) : new ArrayList<User>();
        // Called only to rebuild likeMap; the returned text is dropped.
        getFormattedLikeText(resources);
    }

    /**
     * Likes or unlikes the document for the logged-in user: flips the state and the count, puts
     * the own name in front of the like text or takes it out, and sends it to the server. A
     * snapshot likes its image.
     */
    public void switchLikeStatus() {
        Image image = getSnapshotImage();
        // The image flips its own state and sends the request, then the document copies the result
        // back. A snapshot without a loaded image falls through and likes the document itself.
        if (snapshot && image != null) {
            image.switchLikeStatus();
            updateSnapshot();
            return;
        }

        likedByLoggedInUser = !likedByLoggedInUser;
        User me = Preferences.me();
        // Removes the own entry first, so liking puts the user in front exactly once and unliking
        // just removes it. Nothing is removed when me or its id is null.
        Image.removeUser(likes, me);
        if (likedByLoggedInUser) {
            likeCount++;
            if (me != null) {
                likes.add(0, me);
            }
            HttpClient.shared().likeDocument(this);
        } else {
            // Clamped so that unliking with a count already at 0 stays at 0.
            likeCount = Math.max(0, likeCount - 1);
            HttpClient.shared().unlikeDocument(this);
        }
    }

    /**
     * "A gefällt das", "A, B und C gefällt das", "A, B und 3 weiteren gefällt das"; without
     * known names "5 Personen gefällt das". Each name's range goes to getLikeMap.
     */
    @JsonIgnore
    public SpannableStringBuilder getFormattedLikeText(Resources resources) {
        likeMap = new LinkedHashMap<Range, User>();
        // E.g. 6 listed users with likeCount 10 gives shown 4 and more 6. likeCount caps it too,
        // so a stale list never names more users than the count.
        int shown = Math.min(Math.min(likes.size(), MAX_LIKE_NAMES), likeCount);
        // No names or no likes gives the count-only plural text, and likeMap stays empty.
        if (shown == 0) {
            return new SpannableStringBuilder(resources.getQuantityString(R.plurals.document_likes_count, likeCount, likeCount));
        }

        int more = likeCount - shown;
        String and = resources.getString(R.string.document_likes_and);
        StringBuilder names = new StringBuilder();
        List<int[]> positions = new ArrayList<int[]>();
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                // The "and" string goes before the last name only when no "more" part follows. For
                // example, 3 names with more 0 give "A, B" + and + "C", while 4 names with more 6
                // give "A, B, C, D".
                names.append(more == 0 && i == shown - 1 ? and : ", ");
            }
            String name = likes.get(i).getName() == null ? "" : likes.get(i).getName();
            // Start and end of each name within the names string, before it is placed in the
            // localized text.
            positions.add(new int[]{names.length(), names.length() + name.length()});
            names.append(name);
        }

        String text = more > 0
                ? resources.getQuantityString(R.plurals.document_likes_more, more, names.toString(), more)
                : resources.getString(R.string.document_likes, names.toString());
        // Shifts the positions to where the names string sits in the localized text; if it cannot
        // be found (-1), 0 is used.
        int offset = Math.max(0, text.indexOf(names.toString()));
        for (int i = 0; i < shown; i++) {
            likeMap.put(new Range(offset + positions.get(i)[0], offset + positions.get(i)[1]), likes.get(i));
        }
        // Returned without spans; the name ranges are available through likeMap only.
        return new SpannableStringBuilder(text);
    }

    /** The ranges of the names in the last like text, each with its user. */
    @JsonIgnore
    public Map<Range, User> getLikeMap() {
        return likeMap;
    }

    /* ---------- Comments ---------- */

    public int getCommentCount() {
        return commentCount;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Appends a comment written here and sends it to the server. A snapshot's comment goes to its
     * image, as its likes do.
     */
    public void addComment(Comment comment) {
        Image image = getSnapshotImage();
        // The comment goes to the image and is posted as an image comment, then updateSnapshot
        // copies the image's comments and count back.
        if (snapshot && image != null) {
            image.addComment(comment);
            HttpClient.shared().postCommentForImage(image, comment);
            updateSnapshot();
            return;
        }

        // Appended and counted locally before the server request is sent.
        comments.add(comment);
        commentCount++;
        HttpClient.shared().postCommentForDocument(this, comment);
    }

    /**
     * The last two comments, one "Name: text" line each. The names' ranges go to getCommentMap
     * and, in order, to getCommentRangeList.
     */
    @JsonIgnore
    public SpannableStringBuilder getFormattedCommentText(Resources resources) {
        commentMap = new LinkedHashMap<Range, User>();
        commentRangeList = new ArrayList<Range>();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // E.g. 5 comments give indices 3 and 4, and 1 comment gives index 0 only.
        int from = Math.max(0, comments.size() - PREVIEW_COMMENTS);
        for (int i = from; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            // Newlines go only between lines, never before the first one.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            User user = comment.getAuthor();
            String name = user != null && user.getName() != null ? user.getName() : "";
            // The range spans just the name, taken before ": text" is appended.
            Range range = new Range(sb.length(), sb.length() + name.length());
            sb.append(name);
            sb.setSpan(new StyleSpan(Typeface.BOLD), range.getStart(), range.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(": ").append(comment.getComment() == null ? "" : comment.getComment());
            // The range list gets every line, even without an author, but commentMap only gets
            // lines with a user, so the two can differ in size.
            commentRangeList.add(range);
            if (user != null) {
                commentMap.put(range, user);
            }
        }
        return sb;
    }

    @JsonIgnore
    public Map<Range, User> getCommentMap() {
        return commentMap;
    }

    @JsonIgnore
    public List<Range> getCommentRangeList() {
        return commentRangeList;
    }

    /** "Alle 5 Kommentare anzeigen" */
    @JsonIgnore
    public String getCommentCountText(Resources resources) {
        // The plural form is chosen by commentCount.
        return resources.getQuantityString(R.plurals.document_comments_show_all, commentCount, commentCount);
    }
}
