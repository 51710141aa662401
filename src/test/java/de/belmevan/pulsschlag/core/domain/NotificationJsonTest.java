/*
 * Parses one notification from a JSON list and checks how the fields map. The type string becomes
 * a NotificationType, and the timestamp in seconds becomes a Date in milliseconds (1700000000 s
 * gives 1700000000000 ms). The document id becomes a Long, and an unknown field is ignored without
 * failing. The formatted text must contain the user's name, the document title and the comment
 * preview.
 */
package de.belmevan.pulsschlag.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.belmevan.pulsschlag.core.types.NotificationType;
import de.belmevan.pulsschlag.util.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationJsonTest {

    @Test
    public void readsTypeAndTimestampInSeconds() {
        Notification n = JsonUtils.parseAsList("[{\"type\":\"comment_document\",\"timestamp\":1700000000,"
                + "\"user\":{\"id\":2,\"name\":\"Ben\"},\"document_id\":7,\"document_title\":\"Sommer\","
                + "\"comment_preview\":\"Schön!\",\"unknown\":1}]", Notification.class).get(0);
        assertEquals(NotificationType.COMMENT_DOCUMENT, n.getType());
        assertEquals(1700000000000L, n.getDate().getTime());
        assertEquals(Long.valueOf(7), n.getDocumentIdentifier());
        String text = n.getFormattedText(RuntimeEnvironment.getApplication().getResources()).toString();
        assertTrue(text, text.contains("Ben") && text.contains("Sommer") && text.contains("Schön!"));
    }
}
