/*
 * Builds MainActivity under Robolectric with native graphics and waits until its list has an
 * adapter. It then prints the toolbar title and one artist and title line per item, and draws the
 * whole window into a bitmap that it saves as PNG.
 */
package com.mk.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mk.music.activities.MainActivity;
import com.mk.music.adapters.MixtapeListRecyclerViewAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see the README): the stand-in site and the app, App and MainActivity from the manifest,
 * until the first list shows; prints the toolbar title and the list, and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();
        // setup() takes the activity through create, start and resume and makes it visible, which
        // gives the decor view the nonzero width and height that createBitmap needs; a size of 0
        // would make createBitmap throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // The adapter cast and getItemCount below need a non-null adapter, so the test waits until
        // one is set.
        Host.waitUntil(() -> list.getAdapter() != null);
        MixtapeListRecyclerViewAdapter adapter = (MixtapeListRecyclerViewAdapter) list.getAdapter();
        System.out.println(((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("  " + adapter.getItem(i).getArtist() + " - " + adapter.getItem(i).getTitle());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if target does not exist under the working directory;
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
