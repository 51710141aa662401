/*
 * Stand-in for the app's REST server: its in-memory state. The seed JSON holds the app's domain
 * objects (read with Jackson into the classes of core/domain, so their @JsonProperty names are the
 * only field names) plus what only the server knows (e-mail, password, Facebook token, who follows,
 * likes and wrote what). Answers are those domain objects, filled from this state per request and
 * written back with Jackson.
 */
package stub.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.domain.Comment;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.core.domain.Notification;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.types.LotteryType;
import de.belmevan.pulsschlag.core.types.NotificationType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ServerState {

    /* the error codes of core/config/Defaults the Facebook login answers */
    private static final int FB_INVALID_ACCESSTOKEN = 1000;
    private static final int FB_USER_NOT_FOUND = 1003;
    private static final int FB_USER_RECORD_FOUND = 1004;
    private static final int FB_INSUFFICIENT_DATA = 1005;
    /* a wrong e-mail or password (no code of Defaults: the app only tells success) */
    private static final int LOGIN_FAILED = 401;

    private static final int LIKES_PREVIEW = 4;
    private static final int COMMENTS_IN_LISTS = 2;
    private static final int IMAGES_IN_LISTS = 3;
    private static final int IMAGES_IN_DETAILS = 10;

    /** An answer other than 200: its status and plain-text body. */
    public static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Account {
        User user;
        String email;
        String password;
        String fbtoken;
        Integer fbError;
        Long realm;
    }

    private static class Entry {
        Comment comment;
        long author;
    }

    private static class ImageEntry {
        Image image;
        long owner;
        Long document;
        byte[] bytes;
        final List<Long> likes = new ArrayList<>();
        final List<Entry> comments = new ArrayList<>();
    }

    private static class DocumentEntry {
        Document document;
        long author;
        Long realm;
        Long poi;
        Long category;
        int visits;
        final List<Long> tags = new ArrayList<>();
        final List<Long> images = new ArrayList<>();
        final List<Long> likes = new ArrayList<>();
        final List<Entry> comments = new ArrayList<>();
    }

    private static class NotificationEntry {
        Notification notification;
        long owner;
        boolean read;
        long author;
        Long document;
        Long image;
    }

    private final String baseUrl;
    private final ObjectMapper mapper = createMapper();

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> follows = new HashMap<>();
    private final Map<Long, Realm> realms = new LinkedHashMap<>();
    private final Map<Long, Poi> pois = new LinkedHashMap<>();
    private final Map<Long, Category> categories = new LinkedHashMap<>();
    private final Map<Long, Tag> tags = new LinkedHashMap<>();
    private final Map<Long, DocumentEntry> documents = new LinkedHashMap<>();
    private final Map<Long, ImageEntry> images = new LinkedHashMap<>();
    private final List<NotificationEntry> notifications = new ArrayList<>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final List<Map<String, String>> participations = new ArrayList<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Long> uploadTokens = new HashMap<>();
    private long nextId;

    ServerState(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /* Jackson sees only the fields and accessors the domain classes annotate; dates are seconds. */
    private static ObjectMapper createMapper() {
        SimpleModule module = new SimpleModule();
        module.addSerializer(Date.class, new StdSerializer<Date>(Date.class) {
            @Override
            public void serialize(Date date, JsonGenerator generator, SerializerProvider provider) throws IOException {
                generator.writeNumber(date.getTime() / 1000L);
            }
        });
        module.setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription description, List<BeanPropertyWriter> writers) {
                Set<String> named = description.findProperties().stream()
                        .filter(BeanPropertyDefinition::isExplicitlyIncluded)
                        .map(BeanPropertyDefinition::getName).collect(Collectors.toSet());
                return writers.stream().filter(w -> named.contains(w.getName())).collect(Collectors.toList());
            }
        });
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public List<BeanPropertyDefinition> updateProperties(DeserializationConfig config, BeanDescription description, List<BeanPropertyDefinition> properties) {
                return properties.stream().filter(BeanPropertyDefinition::isExplicitlyIncluded).collect(Collectors.toList());
            }
        });
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.registerModule(module);
        return mapper;
    }

    /* ---------- seed ---------- */

    synchronized void load(InputStream in) throws IOException {
        JsonNode seed = mapper.readTree(in);
        accounts.clear();
        follows.clear();
        realms.clear();
        pois.clear();
        categories.clear();
        tags.clear();
        documents.clear();
        images.clear();
        notifications.clear();
        devices.clear();
        participations.clear();
        sessions.clear();
        uploadTokens.clear();
        nextId = maxId(seed);

        for (JsonNode node : seed.path("realms")) {
            Realm realm = read(node, Realm.class);
            realms.put(realm.getId(), realm);
        }
        for (JsonNode node : seed.path("pois")) {
            Poi poi = read(node, Poi.class);
            pois.put(poi.getId(), poi);
        }
        for (JsonNode node : seed.path("categories")) {
            Category category = read(node, Category.class);
            categories.put(category.getId(), category);
        }
        for (JsonNode node : seed.path("tags")) {
            Tag tag = read(node, Tag.class);
            tags.put(tag.getId(), tag);
        }
        for (JsonNode node : seed.path("users")) {
            Account account = new Account();
            account.user = read(node.path("user"), User.class);
            account.email = text(node, "email");
            account.password = text(node, "password");
            account.fbtoken = text(node, "fbtoken");
            account.fbError = node.hasNonNull("fb_error") ? node.get("fb_error").asInt() : null;
            account.realm = id(node, "realm");
            localUrls(account.user.getAvatar());
            accounts.put(account.user.getId(), account);
        }
        for (JsonNode node : seed.path("follows")) {
            follows.computeIfAbsent(node.path("follower").asLong(), k -> new HashSet<>()).add(node.path("followed").asLong());
        }
        for (JsonNode node : seed.path("documents")) {
            DocumentEntry entry = new DocumentEntry();
            entry.document = read(node.path("document"), Document.class);
            entry.author = node.path("author").asLong();
            entry.realm = id(node, "realm");
            entry.poi = id(node, "poi");
            entry.category = id(node, "category");
            entry.visits = node.path("visits").asInt();
            node.path("tags").forEach(t -> entry.tags.add(t.asLong()));
            node.path("liked_by").forEach(u -> entry.likes.add(u.asLong()));
            readComments(node.path("comments"), entry.comments);
            for (JsonNode imageNode : node.path("images")) {
                ImageEntry image = new ImageEntry();
                image.image = read(imageNode.path("image"), Image.class);
                image.owner = entry.author;
                image.document = entry.document.getId();
                imageNode.path("liked_by").forEach(u -> image.likes.add(u.asLong()));
                readComments(imageNode.path("comments"), image.comments);
                localUrls(image.image);
                images.put(image.image.getId(), image);
                entry.images.add(image.image.getId());
            }
            documents.put(entry.document.getId(), entry);
        }
        for (JsonNode node : seed.path("notifications")) {
            NotificationEntry entry = new NotificationEntry();
            entry.notification = read(node.path("notification"), Notification.class);
            entry.owner = node.path("owner").asLong();
            entry.read = node.path("read").asBoolean();
            entry.author = node.path("author").asLong();
            entry.document = id(node, "document");
            entry.image = id(node, "image");
            notifications.add(entry);
        }
    }

    private static long maxId(JsonNode node) {
        long max = node.path("id").isNumber() ? node.get("id").asLong() : 0;
        for (JsonNode child : node) {
            max = Math.max(max, maxId(child));
        }
        return max;
    }

    private void readComments(JsonNode nodes, List<Entry> into) {
        for (JsonNode node : nodes) {
            Entry entry = new Entry();
            entry.comment = read(node.path("comment"), Comment.class);
            entry.author = node.path("author").asLong();
            into.add(entry);
        }
    }

    /* Seeded image URLs may start with "/": they are served by this server (see media). */
    private void localUrls(Image image) {
        if (image != null) {
            for (String field : new String[] { "thumb", "large" }) {
                String url = (String) get(image, field);
                if (url != null && url.startsWith("/")) {
                    set(image, field, baseUrl + url);
                }
            }
        }
    }

    /* ---------- tokens ---------- */

    /** The user of the session token; null without one (allowed only where not required). */
    synchronized Long viewer(String stk, boolean required) {
        if (stk == null || stk.isEmpty()) {
            if (required) {
                throw new Failure(403, "authentication required");
            }
            return null;
        }
        Long user = sessions.get(stk);
        if (user == null) {
            throw new Failure(403, "token expired");
        }
        return user;
    }

    synchronized void expireTokens() {
        sessions.clear();
        uploadTokens.clear();
    }

    private ObjectNode loggedIn(long user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("success", true);
        answer.put("token", token);
        return answer;
    }

    private ObjectNode refused(String error, int code) {
        ObjectNode answer = mapper.createObjectNode();
        answer.put("success", false);
        answer.put("error", error);
        answer.put("error_code", code);
        return answer;
    }

    synchronized JsonNode login(String email, String password) {
        for (Account account : accounts.values()) {
            if (account.email != null && account.email.equalsIgnoreCase(email) && account.password != null && account.password.equals(password)) {
                return loggedIn(account.user.getId());
            }
        }
        return refused("E-Mail oder Passwort ist falsch", LOGIN_FAILED);
    }

    synchronized JsonNode loginWithFacebook(String fbtoken) {
        if (fbtoken == null || fbtoken.isEmpty()) {
            return refused("Facebook-Token fehlt", FB_INVALID_ACCESSTOKEN);
        }
        Account account = byFacebookToken(fbtoken);
        if (account == null) {
            return refused("Kein Benutzer mit diesem Facebook-Konto", FB_USER_NOT_FOUND);
        }
        if (account.fbError != null) {
            return refused("Facebook-Anmeldung abgelehnt", account.fbError);
        }
        return loggedIn(account.user.getId());
    }

    synchronized JsonNode registerWithFacebook(String fbtoken, String gender, String realm) {
        if (fbtoken == null || fbtoken.isEmpty()) {
            return refused("Facebook-Token fehlt", FB_INVALID_ACCESSTOKEN);
        }
        if (byFacebookToken(fbtoken) != null) {
            return refused("Dieses Facebook-Konto ist schon registriert", FB_USER_RECORD_FOUND);
        }
        Long realmId = realm != null && realm.matches("\\d+") ? Long.valueOf(realm) : null;
        if (!"male".equals(gender) && !"female".equals(gender) || realmId == null || !realms.containsKey(realmId)) {
            return refused("Geschlecht oder Ort fehlt", FB_INSUFFICIENT_DATA);
        }
        Account account = new Account();
        long id = ++nextId;
        account.user = User.Builder().setId(id).setName("Facebook-Nutzer " + id).setGender(gender);
        account.fbtoken = fbtoken;
        account.realm = realmId;
        accounts.put(id, account);
        return loggedIn(id);
    }

    private Account byFacebookToken(String fbtoken) {
        for (Account account : accounts.values()) {
            if (fbtoken.equals(account.fbtoken)) {
                return account;
            }
        }
        return null;
    }

    synchronized JsonNode newUploadToken(long me) {
        String token = UUID.randomUUID().toString().replace("-", "");
        uploadTokens.put(token, me);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("token", token);
        return answer;
    }

    /* ---------- users ---------- */

    private User user(Long viewer, long id) {
        Account account = accounts.get(id);
        if (account == null) {
            throw new Failure(404, "no user " + id);
        }
        User user = account.user;
        user.setFollowedByLoggedInUser(viewer != null && follows.getOrDefault(viewer, Collections.emptySet()).contains(id));
        user.setFollows(follows.getOrDefault(id, Collections.emptySet()).size());
        user.setFollowers(followerIds(id).size());
        user.setDocumentCount((int) documents.values().stream().filter(d -> d.author == id).count());
        return user;
    }

    synchronized JsonNode userDetails(Long viewer, long id) {
        return tree(user(viewer, id));
    }

    private List<Long> followerIds(long id) {
        return accounts.keySet().stream().filter(u -> follows.getOrDefault(u, Collections.emptySet()).contains(id)).collect(Collectors.toList());
    }

    synchronized JsonNode followers(Long viewer, long id, JsonNode filter) {
        user(viewer, id);
        return tree(page(followerIds(id), filter).stream().map(u -> user(viewer, u)).collect(Collectors.toList()));
    }

    synchronized JsonNode followed(Long viewer, long id, JsonNode filter) {
        user(viewer, id);
        List<Long> ids = new ArrayList<>(follows.getOrDefault(id, Collections.emptySet()));
        Collections.sort(ids);
        return tree(page(ids, filter).stream().map(u -> user(viewer, u)).collect(Collectors.toList()));
    }

    synchronized JsonNode follow(long me, long id, boolean follow) {
        user(me, id);
        Set<Long> mine = follows.computeIfAbsent(me, k -> new HashSet<>());
        if (follow && id != me && mine.add(id)) {
            notify(id, NotificationType.NEW_FOLLOWER, me, null, null, null);
        } else if (!follow) {
            mine.remove(id);
        }
        return tree(user(me, id));
    }

    /* ---------- documents ---------- */

    private DocumentEntry documentEntry(long id) {
        DocumentEntry entry = documents.get(id);
        if (entry == null) {
            throw new Failure(404, "no document " + id);
        }
        return entry;
    }

    /* Fills the document with what this state knows, as the viewer sees it. */
    private Document render(Long viewer, DocumentEntry entry, boolean details) {
        Document document = entry.document;
        set(document, "author", user(viewer, entry.author));
        set(document, "poi", entry.poi != null ? pois.get(entry.poi) : null);
        set(document, "category", entry.category != null ? categories.get(entry.category) : null);
        set(document, "tags", entry.tags.stream().map(tags::get).collect(Collectors.toList()));
        int shown = Math.min(entry.images.size(), details ? IMAGES_IN_DETAILS : IMAGES_IN_LISTS);
        set(document, "images", entry.images.subList(0, shown).stream().map(i -> render(viewer, images.get(i))).collect(Collectors.toList()));
        set(document, "imageCount", entry.images.size());
        set(document, "likeCount", entry.likes.size());
        set(document, "likedByLoggedInUser", viewer != null && entry.likes.contains(viewer));
        set(document, "likes", latestUsers(viewer, entry.likes, LIKES_PREVIEW));
        set(document, "commentCount", entry.comments.size());
        int from = details ? 0 : Math.max(0, entry.comments.size() - COMMENTS_IN_LISTS);
        set(document, "comments", comments(viewer, entry.comments.subList(from, entry.comments.size())));
        set(document, "portalLink", baseUrl + "/beitrag/" + document.getId());
        return document;
    }

    private Image render(Long viewer, ImageEntry entry) {
        Image image = entry.image;
        set(image, "likeCount", entry.likes.size());
        set(image, "likedByLoggedInUser", viewer != null && entry.likes.contains(viewer));
        image.setPreviewForLikes(latestUsers(viewer, entry.likes, LIKES_PREVIEW));
        set(image, "commentCount", entry.comments.size());
        set(image, "comments", comments(viewer, entry.comments));
        return image;
    }

    private List<User> latestUsers(Long viewer, List<Long> ids, int max) {
        List<User> users = new ArrayList<>();
        for (int i = ids.size() - 1; i >= 0 && users.size() < max; i--) {
            users.add(user(viewer, ids.get(i)));
        }
        return users;
    }

    private List<Comment> comments(Long viewer, List<Entry> entries) {
        List<Comment> comments = new ArrayList<>();
        for (Entry entry : entries) {
            comments.add(entry.comment.setAuthor(user(viewer, entry.author)));
        }
        return comments;
    }

    private JsonNode documentList(Long viewer, Predicate<DocumentEntry> which, Comparator<DocumentEntry> order, JsonNode filter) {
        List<DocumentEntry> found = documents.values().stream().filter(which).sorted(order).collect(Collectors.toList());
        return tree(page(found, filter).stream().map(d -> render(viewer, d, false)).collect(Collectors.toList()));
    }

    private static Comparator<DocumentEntry> newestFirst() {
        return Comparator.comparing((DocumentEntry d) -> d.document.getDate()).reversed();
    }

    synchronized JsonNode document(Long viewer, long id, boolean visit) {
        DocumentEntry entry = documentEntry(id);
        if (visit) {
            entry.visits++;
        }
        return tree(render(viewer, entry, true));
    }

    synchronized JsonNode feed(long me, JsonNode filter) {
        Set<Long> authors = new HashSet<>(follows.getOrDefault(me, Collections.emptySet()));
        authors.add(me);
        return documentList(me, d -> authors.contains(d.author), newestFirst(), filter);
    }

    synchronized JsonNode documentsOfUser(Long viewer, long id, JsonNode filter) {
        user(viewer, id);
        return documentList(viewer, d -> d.author == id, newestFirst(), filter);
    }

    synchronized JsonNode documents(Long viewer, JsonNode filter) {
        Predicate<DocumentEntry> which = d -> true;
        if (filter.hasNonNull("by_tag")) {
            String tag = filter.get("by_tag").asText();
            which = d -> d.tags.stream().map(tags::get).anyMatch(t -> tag.equalsIgnoreCase(t.getNormalized()) || tag.equalsIgnoreCase(t.getName()))
                    || d.poi != null && tag.equalsIgnoreCase(pois.get(d.poi).getTag());
        }
        if (filter.has("by_realm")) {
            Set<Long> ids = new HashSet<>();
            filter.get("by_realm").forEach(r -> ids.add(Long.valueOf(r.asText())));
            which = which.and(d -> ids.contains(d.realm));
        }
        Comparator<DocumentEntry> order = newestFirst();
        switch (filter.path("sort_by").asText("date")) {
            case "visits":
                order = Comparator.comparingInt((DocumentEntry d) -> d.visits).reversed().thenComparing(order);
                break;
            case "comments":
                order = Comparator.comparingInt((DocumentEntry d) -> d.comments.size()).reversed().thenComparing(order);
                break;
            default:
                break;
        }
        return documentList(viewer, which, order, filter);
    }

    synchronized JsonNode lotteries(long me, JsonNode filter) {
        Set<Long> ids = new HashSet<>();
        filter.path("by_realm").forEach(r -> ids.add(Long.valueOf(r.asText())));
        return documentList(me, d -> d.document.getLottery() != null && (ids.isEmpty() || ids.contains(d.realm)), newestFirst(), filter);
    }

    synchronized JsonNode likeDocument(long me, long id, boolean like) {
        DocumentEntry entry = documentEntry(id);
        if (like && !entry.likes.contains(me)) {
            entry.likes.add(me);
            notify(entry.author, NotificationType.LIKE_DOCUMENT, me, id, null, null);
        } else if (!like) {
            entry.likes.remove(me);
        }
        return tree(render(me, entry, false));
    }

    synchronized JsonNode commentDocument(long me, long id, String text) {
        DocumentEntry entry = documentEntry(id);
        Comment comment = newComment(me, text, entry.comments);
        notify(entry.author, NotificationType.COMMENT_DOCUMENT, me, id, null, text);
        return tree(comment);
    }

    synchronized JsonNode likersOfDocument(Long viewer, long id, JsonNode filter) {
        return tree(page(reversed(documentEntry(id).likes), filter).stream().map(u -> user(viewer, u)).collect(Collectors.toList()));
    }

    synchronized JsonNode imagesOfDocument(Long viewer, long id, JsonNode filter) {
        return tree(page(documentEntry(id).images, filter).stream().map(i -> render(viewer, images.get(i))).collect(Collectors.toList()));
    }

    /** A new post by me; its tags are created when new, a tag lottery's tag makes it a participation. */
    synchronized JsonNode postDocument(long me, Map<String, String> params) {
        String title = params.get("title");
        String text = params.get("text");
        Long category = longOrNull(params.get("category"));
        if (title == null || title.trim().isEmpty() || text == null || text.trim().isEmpty() || category == null || !categories.containsKey(category)) {
            throw new Failure(400, "title, text and category required");
        }
        DocumentEntry entry = new DocumentEntry();
        long id = ++nextId;
        entry.document = Document.Builder().setId(id);
        set(entry.document, "title", title);
        set(entry.document, "text", text);
        String plain = text.replaceAll("<[^>]*>", "");
        set(entry.document, "teaser", plain.length() > 120 ? plain.substring(0, 120) + "…" : plain);
        set(entry.document, "date", new Date());
        entry.author = me;
        entry.category = category;
        entry.poi = longOrNull(params.get("poi"));
        if (entry.poi != null && !pois.containsKey(entry.poi)) {
            throw new Failure(400, "no poi " + entry.poi);
        }
        entry.realm = entry.poi != null ? nearestRealm(pois.get(entry.poi).getLatitude(), pois.get(entry.poi).getLongitude()) : accounts.get(me).realm;
        for (String name : split(params.get("tags"))) {
            entry.tags.add(tagNamed(name).getId());
        }
        for (String image : split(params.get("images"))) {
            ImageEntry upload = images.get(Long.valueOf(image));
            if (upload == null || upload.owner != me || upload.document != null) {
                throw new Failure(400, "no upload " + image);
            }
            upload.document = id;
            entry.images.add(upload.image.getId());
        }
        documents.put(id, entry);

        for (DocumentEntry lottery : documents.values()) {
            Lottery l = lottery.document.getLottery();
            if (l != null && l.getType() == LotteryType.TAG && l.getTag() != null && !l.isExpired()
                    && entry.tags.stream().map(tags::get).anyMatch(t -> t.getName().equalsIgnoreCase(l.getTag().getName()))) {
                Map<String, String> participation = new LinkedHashMap<>();
                participation.put("document", String.valueOf(lottery.document.getId()));
                participation.put("user", String.valueOf(me));
                participation.put("post", String.valueOf(id));
                participations.add(participation);
            }
        }

        ObjectNode answer = mapper.createObjectNode();
        answer.put("id", id);
        answer.put("portal_url", baseUrl + "/beitrag/" + id);
        return answer;
    }

    private Tag tagNamed(String name) {
        for (Tag tag : tags.values()) {
            if (tag.getName().equalsIgnoreCase(name)) {
                return tag;
            }
        }
        String normalized = name.toLowerCase(Locale.GERMAN).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
        Tag tag = Tag.Builder().setId(++nextId).setName(name).setNormalized(normalized);
        tags.put(tag.getId(), tag);
        return tag;
    }

    /** Records a lottery participation with the posted fields. */
    synchronized JsonNode participate(long me, long id, Map<String, String> params) {
        Lottery lottery = documentEntry(id).document.getLottery();
        if (lottery == null) {
            throw new Failure(400, "no lottery");
        }
        if (lottery.isExpired()) {
            throw new Failure(400, "lottery expired");
        }
        Map<String, String> participation = new LinkedHashMap<>();
        participation.put("document", String.valueOf(id));
        participation.put("user", String.valueOf(me));
        params.forEach((key, value) -> {
            if (!"ak".equals(key) && !"stk".equals(key)) {
                participation.put(key, value);
            }
        });
        participations.add(participation);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("success", true);
        return answer;
    }

    /* ---------- images ---------- */

    private ImageEntry imageEntry(long id) {
        ImageEntry entry = images.get(id);
        if (entry == null) {
            throw new Failure(404, "no image " + id);
        }
        return entry;
    }

    synchronized JsonNode image(Long viewer, long id) {
        return tree(render(viewer, imageEntry(id)));
    }

    synchronized JsonNode likeImage(long me, long id, boolean like) {
        ImageEntry entry = imageEntry(id);
        if (like && !entry.likes.contains(me)) {
            entry.likes.add(me);
            notify(entry.owner, NotificationType.LIKE_IMAGE, me, entry.document, id, null);
        } else if (!like) {
            entry.likes.remove(me);
        }
        return tree(render(me, entry));
    }

    synchronized JsonNode commentImage(long me, long id, String text) {
        ImageEntry entry = imageEntry(id);
        Comment comment = newComment(me, text, entry.comments);
        notify(entry.owner, NotificationType.COMMENT_IMAGE, me, entry.document, id, text);
        return tree(comment);
    }

    synchronized JsonNode likersOfImage(Long viewer, long id, JsonNode filter) {
        return tree(page(reversed(imageEntry(id).likes), filter).stream().map(u -> user(viewer, u)).collect(Collectors.toList()));
    }

    /** A multipart upload with a valid upload token; the image is served under /media/. */
    synchronized JsonNode upload(long me, String utk, String title, String copyright, byte[] bytes) {
        if (utk == null || !uploadTokens.containsKey(utk)) {
            throw new Failure(403, "token expired");
        }
        if (bytes == null || bytes.length == 0) {
            throw new Failure(400, "upload missing");
        }
        ImageEntry entry = new ImageEntry();
        long id = ++nextId;
        entry.image = Image.Builder().setId(id);
        set(entry.image, "thumb", baseUrl + "/media/" + id + ".jpg");
        set(entry.image, "large", baseUrl + "/media/" + id + ".jpg");
        set(entry.image, "title", title);
        set(entry.image, "copyright", copyright);
        entry.owner = me;
        entry.bytes = bytes;
        images.put(id, entry);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("id", id);
        return answer;
    }

    /** An uploaded image's bytes, or a one-colour PNG for a seeded image URL. */
    synchronized byte[] media(String name) {
        String id = name.replaceAll("\\..*", "");
        ImageEntry entry = id.matches("\\d+") ? images.get(Long.valueOf(id)) : null;
        if (entry != null && entry.bytes != null) {
            return entry.bytes;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (name.hashCode() & 0xBFBFBF);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /* ---------- comments and notifications ---------- */

    private Comment newComment(long me, String text, List<Entry> into) {
        if (text == null || text.trim().isEmpty()) {
            throw new Failure(400, "text required");
        }
        Entry entry = new Entry();
        entry.comment = Comment.Builder().setComment(text);
        set(entry.comment, "id", ++nextId);
        entry.author = me;
        into.add(entry);
        return entry.comment.setAuthor(user(me, me));
    }

    private void notify(long owner, NotificationType type, long author, Long document, Long image, String comment) {
        if (owner == author) {
            return;
        }
        NotificationEntry entry = new NotificationEntry();
        entry.notification = new Notification();
        entry.notification.setType(type);
        entry.notification.setComment(comment);
        entry.notification.setDate(new Date());
        entry.owner = owner;
        entry.author = author;
        entry.document = document;
        entry.image = image;
        notifications.add(entry);
    }

    private Notification render(NotificationEntry entry) {
        Notification notification = entry.notification;
        notification.setAuthor(user(entry.owner, entry.author));
        notification.setDocumentIdentifier(entry.document);
        notification.setDocumentTitle(entry.document != null && documents.containsKey(entry.document) ? documents.get(entry.document).document.getTitle() : null);
        notification.setImage(entry.image != null ? images.get(entry.image).image : null);
        return notification;
    }

    /** The newest notifications of the filter's kind (read/unread); the unread ones returned are read from now on. */
    synchronized JsonNode readNotifications(long me, JsonNode filter) {
        String kind = filter.path("by_notification_type").asText("");
        List<NotificationEntry> found = notifications.stream()
                .filter(n -> n.owner == me && ("read".equals(kind) ? n.read : !"unread".equals(kind) || !n.read))
                .sorted(Comparator.comparing((NotificationEntry n) -> n.notification.getDate()).reversed())
                .collect(Collectors.toList());
        found = page(found, filter);
        ArrayNode answer = mapper.createArrayNode();
        for (NotificationEntry entry : found) {
            answer.add(tree(render(entry)));
            entry.read = true;
        }
        return answer;
    }

    synchronized JsonNode unreadNotificationCount(long me) {
        ObjectNode answer = mapper.createObjectNode();
        answer.put("count", notifications.stream().filter(n -> n.owner == me && !n.read).count());
        return answer;
    }

    /* ---------- device ---------- */

    synchronized JsonNode registerDevice(long me, Map<String, String> params) {
        String token = params.get("device_token");
        if (token == null || token.isEmpty()) {
            throw new Failure(400, "device_token required");
        }
        Map<String, String> device = new LinkedHashMap<>();
        device.put("user", String.valueOf(me));
        for (String key : new String[] { "device_type", "app_id", "notification_like_document", "notification_like_image",
                "notification_comment", "notification_follow", "notification_lottery" }) {
            device.put(key, params.get(key));
        }
        devices.put(token, device);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("success", true);
        return answer;
    }

    synchronized JsonNode deleteDevice(long me, String token) {
        Map<String, String> device = devices.get(token);
        if (device != null && device.get("user").equals(String.valueOf(me))) {
            devices.remove(token);
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.put("success", device != null);
        return answer;
    }

    /* ---------- places and lists ---------- */

    synchronized JsonNode realms(JsonNode filter) {
        List<Realm> found = new ArrayList<>(realms.values());
        if (filter.hasNonNull("by_name_search")) {
            String query = filter.get("by_name_search").asText().toLowerCase(Locale.GERMAN);
            found.removeIf(r -> !r.getName().toLowerCase(Locale.GERMAN).contains(query));
        }
        if (filter.has("by_coord")) {
            double lat = filter.get("by_coord").path("lat").asDouble();
            double lng = filter.get("by_coord").path("long").asDouble();
            found.sort(Comparator.comparingDouble(r -> distance(lat, lng, r.getLatitude(), r.getLongitude())));
        }
        return tree(page(found, filter));
    }

    synchronized JsonNode pois(JsonNode filter) {
        List<Poi> found = new ArrayList<>(pois.values());
        if (filter.has("by_coord")) {
            double lat = filter.get("by_coord").path("lat").asDouble();
            double lng = filter.get("by_coord").path("long").asDouble();
            double max = filter.path("max_distance").asDouble(Double.MAX_VALUE);
            found.removeIf(p -> distance(lat, lng, p.getLatitude(), p.getLongitude()) > max);
            found.sort(Comparator.comparingDouble(p -> distance(lat, lng, p.getLatitude(), p.getLongitude())));
        }
        return tree(page(found, filter));
    }

    synchronized JsonNode tags(JsonNode filter) {
        List<Tag> found = new ArrayList<>(tags.values());
        if (filter.hasNonNull("by_name_search")) {
            String query = filter.get("by_name_search").asText().toLowerCase(Locale.GERMAN);
            found.removeIf(t -> !t.getName().toLowerCase(Locale.GERMAN).contains(query));
        }
        return tree(page(found, filter));
    }

    synchronized JsonNode categories() {
        return tree(new ArrayList<>(categories.values()));
    }

    private Long nearestRealm(Double lat, Double lng) {
        if (lat == null || lng == null) {
            return null;
        }
        return realms.values().stream().min(Comparator.comparingDouble(r -> distance(lat, lng, r.getLatitude(), r.getLongitude())))
                .map(Realm::getId).orElse(null);
    }

    /** Kilometres between two coordinates (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /* ---------- helpers ---------- */

    JsonNode filter(String json) {
        if (json == null || json.isEmpty()) {
            return mapper.createObjectNode();
        }
        try {
            return mapper.readTree(json);
        } catch (IOException e) {
            throw new Failure(400, "bad filter");
        }
    }

    private static <T> List<T> page(List<T> list, JsonNode filter) {
        int offset = Math.max(0, filter.path("offset").asInt(0));
        int limit = filter.path("limit").asInt(Integer.MAX_VALUE);
        if (offset >= list.size() || limit <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(offset, (int) Math.min(list.size(), (long) offset + limit)));
    }

    private static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    private static List<String> split(String joined) {
        List<String> parts = new ArrayList<>();
        if (joined != null) {
            for (String part : joined.split(";")) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }

    private static Long longOrNull(String value) {
        return value != null && value.matches("\\d+") ? Long.valueOf(value) : null;
    }

    private static String text(JsonNode node, String name) {
        return node.hasNonNull(name) ? node.get(name).asText() : null;
    }

    private static Long id(JsonNode node, String name) {
        return node.hasNonNull(name) ? node.get(name).asLong() : null;
    }

    private <T> T read(JsonNode node, Class<T> type) {
        try {
            return mapper.treeToValue(node, type);
        } catch (IOException e) {
            throw new IllegalStateException("Seed entry is no " + type.getSimpleName() + ": " + node, e);
        }
    }

    private JsonNode tree(Object value) {
        return mapper.valueToTree(value);
    }

    byte[] write(Object value) {
        try {
            return mapper.writeValueAsBytes(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /* Domain fields without a setter are set by their Java name (their JSON name stays in the annotation). */
    private static void set(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(target.getClass().getSimpleName() + " has no field " + field, e);
        }
    }

    private static Object get(Object target, String field) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(target.getClass().getSimpleName() + " has no field " + field, e);
        }
    }

    /* ---------- read access for tests ---------- */

    /** Ids of the users who like the document, in the order they liked it. */
    public synchronized List<Long> likesOfDocument(long id) {
        return new ArrayList<>(documentEntry(id).likes);
    }

    public synchronized List<Long> likesOfImage(long id) {
        return new ArrayList<>(imageEntry(id).likes);
    }

    public synchronized List<Comment> commentsOfDocument(long id) {
        return comments(null, documentEntry(id).comments);
    }

    public synchronized List<Comment> commentsOfImage(long id) {
        return comments(null, imageEntry(id).comments);
    }

    /** Ids of the users the user follows. */
    public synchronized Set<Long> followsOf(long user) {
        return new HashSet<>(follows.getOrDefault(user, Collections.emptySet()));
    }

    /** The user's notifications, newest first, without marking them read. */
    public synchronized List<Notification> notificationsOf(long user) {
        return notifications.stream().filter(n -> n.owner == user)
                .sorted(Comparator.comparing((NotificationEntry n) -> n.notification.getDate()).reversed())
                .map(this::render).collect(Collectors.toList());
    }

    /** The registered device: user, device_type, app_id and the five notification_* flags ("1"/"0"); null if none. */
    public synchronized Map<String, String> deviceOf(String token) {
        Map<String, String> device = devices.get(token);
        return device != null ? new LinkedHashMap<>(device) : null;
    }

    /** Each participation: document, user and the posted fields (a tag lottery's post: post). */
    public synchronized List<Map<String, String>> participations() {
        return participations.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    /** All documents, newest first, as an anonymous reader sees them. */
    public synchronized List<Document> documents() {
        return documents.values().stream().sorted(newestFirst()).map(d -> render(null, d, true)).collect(Collectors.toList());
    }
}
