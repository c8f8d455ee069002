/*
 * Launches the app, waits for the first screen's title, draws the whole window into a bitmap and
 * writes it as a PNG under target/start. It then prints the title, the texts visible on screen and
 * the texts of the side menu. collect walks the view tree once per list and tells them apart by
 * whether a SideMenuView lies above each TextView.
 */
package fr.talrira;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.ui.views.SideMenuView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): the replacement server, then Talrira and MainActivity as Robolectric hosts
 * them; prints what the first screen shows and writes a PNG of the window. Not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        launch();
        waitUntil("the first screen's title", () -> !title().isEmpty());

        final View root = activity.getWindow().getDecorView();
        // The decor view has been laid out by launch, so its size is the window's size.
        final int w = root.getWidth(), h = root.getHeight();
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and missing parent folders are created
        // first.
        final File png = new File("target/start/first-screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("== Title: " + title());
        System.out.println("== On screen: " + String.join(" | ", texts(root, false)));
        System.out.println("== Side menu: " + String.join(" | ", texts(root, true)));
        System.out.println("== Screenshot: " + png);
    }

    /** Texts of the shown views; with inMenu, those of the side menu (a closed drawer) instead. */
    private static List<String> texts(View view, boolean inMenu) {
        final List<String> texts = new ArrayList<>();
        collect(view, inMenu, false, texts);
        return texts;
    }

    private static void collect(View view, boolean inMenu, boolean underMenu, List<String> texts) {
        // A GONE view hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // Once a SideMenuView is passed, the flag stays true for every view below it.
        underMenu |= view instanceof SideMenuView;
        if (view instanceof TextView && underMenu == inMenu) {
            final String text = ((TextView) view).getText().toString().trim();
            final int[] at = new int[2];
            view.getLocationOnScreen(at);
            // Menu texts are kept wherever they lie, because the closed drawer sits off screen.
            // Screen texts must be shown and overlap the window horizontally: a view at x = -300
            // and 280 wide ends at -20 and is skipped.
            if (!text.isEmpty() && (inMenu || view.isShown() && at[0] < view.getRootView().getWidth() && at[0] + view.getWidth() > 0)) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), inMenu, underMenu, texts);
            }
        }
    }
}
