/*
 * Prints the launched home screen in two passes and then saves an image of it. print walks the
 * decor view and skips the pager; the pager's pages are then printed one by one in their on-screen
 * order. Last, the whole decor view is drawn at its laid-out size into a PNG file.
 */
package fun.bralania.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fun.bralania.app.Activity.HomeActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The app's start: the game server stand-in on this machine, then the launcher StartupActivity in
 * Robolectric, the Android host here, with -Dlink=bralania://?kcode=CODE as the launching link when
 * given. Once HomeActivity shows, prints its texts and item pages and writes target/home.png.
 */
public class StartApp extends AppDriver {

    @Test
    public void start() throws Exception {
        System.out.println("Game server stand-in at " + server.url());
        HomeActivity home = startHome(System.getProperty("link"));
        View root = home.getWindow().getDecorView();

        System.out.println("HomeActivity shows:");
        print(root, "  ");
        ViewPager pager = home.findViewById(R.id.myargames_pager);
        // ViewPager keeps only the pages near the current one as children, so the limit is raised
        // to the page count to make every page a child before they are read.
        pager.setOffscreenPageLimit(pager.getAdapter().getCount());
        settle();
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        // The pager's child order is not page order, but its pages sit side by side, so sorting
        // them by left edge restores their order.
        pages.sort(Comparator.comparingInt(View::getLeft));
        System.out.println("Pages (" + pages.size() + "):");
        for (View page : pages) {
            System.out.println("  page");
            print(page, "    ");
        }

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The relative path resolves against the working directory of the run.
        File file = new File("target/home.png");
        try (OutputStream output = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its subtree; the pager is skipped
        // here because its pages are printed separately.
        if (view.getVisibility() != View.VISIBLE || view instanceof ViewPager) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            // Each visible ImageView must have an id, because getResourceEntryName throws
            // Resources.NotFoundException for a view without one.
            System.out.println(indent + "[image " + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the parent's indent, so the listing under each heading is flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
