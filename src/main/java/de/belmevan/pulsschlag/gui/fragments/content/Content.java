package de.belmevan.pulsschlag.gui.fragments.content;

import android.content.res.Resources;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.domain.Tag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The post being composed: images, title, text, category, tags and place. Serializable, so the
 * activity keeps it in its saved state across recreation.
 */
public class Content implements Serializable {

    /**
     * The copyright sent with every uploaded image comes from the resources.
     */
    public static Content Builder(Resources resources) {
        Content content = new Content();
        content.copyright = resources.getString(R.string.content_image_copyright);
        return content;
    }

    /**
     * Starts empty; addImage appends in the order the images were picked.
     */
    private List<ImageItem> images = new ArrayList<ImageItem>();
    private String title;
    private String text;
    private Category category;
    /**
     * Starts empty; setTags replaces the whole list with the caller's list, null included.
     */
    private List<Tag> tags = new ArrayList<Tag>();
    private Poi poi;
    /**
     * Read-only after Builder; a Content made without Builder keeps it null.
     */
    private String copyright;

    public List<ImageItem> getImages() {
        return images;
    }

    public Content addImage(ImageItem image) {
        images.add(image);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Content setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getText() {
        return text;
    }

    public Content setText(String text) {
        this.text = text;
        return this;
    }

    public Category getCategory() {
        return category;
    }

    public Content setCategory(Category category) {
        this.category = category;
        return this;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public Content setTags(List<Tag> tags) {
        this.tags = tags;
        return this;
    }

    public Poi getPoi() {
        return poi;
    }

    public Content setPoi(Poi poi) {
        this.poi = poi;
        return this;
    }

    public String getCopyright() {
        return copyright;
    }
}
