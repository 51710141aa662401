/*
 * Callbacks a feed cell fires when its buttons or labels are tapped, each with the cell's document
 * and its position in the feed.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import de.belmevan.pulsschlag.core.domain.Document;

/**
 * Actions of a feed cell, handed by the cell to its feed.
 */
public interface FeedCellListener {

    public void onCommentButton(Document document, int position);

    public void onShareButton(Document document, int position);

    public void onAuthor(Document document, int position);

    public void onLocation(Document document, int position);

    public void onLottery(Document document, int position);
}
