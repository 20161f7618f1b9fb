/*
 * Launches the app through SystemHost and checks its first screen: the activity is Audio469150,
 * the shipped track titles follow the activity title in the window's text, the track label shows
 * the no-track string, both times read 0:00, and only play is visible.
 */
package com.music.sharrymannsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app opens through its launcher on its song list above the music controls. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void opensOnTheSongList() throws Exception {
        Activity activity = new SystemHost().launch();
        assertTrue(activity instanceof Audio469150);
        List<String> texts = SystemHost.texts(activity.getWindow().getDecorView());
        String title = activity.getString(R.string.Audio469150_activity_title);
        String[] titles = activity.getResources().getStringArray(R.array.Audio469150_track_titles);
        // The titles must come right after the title text in the collected texts, and the last two
        // texts must be the two zero times.
        int at = texts.indexOf(title);
        assertEquals(List.of(titles), texts.subList(at + 1, at + 1 + titles.length));
        assertTrue(texts.contains(activity.getString(R.string.no_track)));
        assertEquals(List.of("0:00", "0:00"), texts.subList(texts.size() - 2, texts.size()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
