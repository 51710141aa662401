/*
 * Fetches the category list in the background once, so later screens can use it. load starts the
 * request only while categories is null, and the answer is stored when it arrives. A screen that
 * loads the list itself can store it with setCategories, so later load calls send no new request.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;

import java.util.List;

/**
 * Data the compose screen loads once, ahead of the screens that show it: the categories. Until
 * they have come, getCategories is null and SelectCategoryFragment loads them itself.
 */
public class PreloadContent {

    public static PreloadContent Builder() {
        return new PreloadContent();
    }

    private List<Category> categories;

    /**
     * Asks the server for the categories unless they are already here.
     */
    public PreloadContent load() {
        // A second load before the first answer arrives sends another request, since the field is
        // still null then.
        if (categories == null) {
            HttpClient.shared().getCategories(new ResponseHandler<List<Category>>() {
                @Override
                public void onSuccess(List<Category> response) {
                    // Stored whole; a later answer replaces an earlier one.
                    categories = response;
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Left null: the category screen tries again.
                }
            });
        }
        return this;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public PreloadContent setCategories(List<Category> categories) {
        this.categories = categories;
        return this;
    }
}
