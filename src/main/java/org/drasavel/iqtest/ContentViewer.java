/*
 * Shows a multi-page chapter read from a JSON asset whose file name arrives in the "content"
 * intent extra. onCreate reads the asset text, builds a Chapter and creates one radio button per
 * page as a position indicator. It then draws page 1 and attaches swipe listeners. showPage
 * rebuilds the content column from the page's title and items and checks the matching indicator.
 * currentPage is shared by the swipe handlers and clamped to 1..pageCount, and leaving either end
 * finishes the activity.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ContentViewer extends AppCompatActivity {


    /**
     * Vertical container that showPage empties and refills on every page change.
     */
    LinearLayout contentHolder;
    LinearLayout positionIndicatorHolder;
    ScrollView scrollView;

    /**
     * Asset name relative to assetFolder, taken from the "content" extra.
     */
    String contentFile; // = file to read
    Chapter contentData;
    AssetManager assets;

    /**
     * 1-based index of the page reached by swiping; indicator clicks call showPage directly and
     * leave it unchanged.
     */
    int currentPage = 1;
    /**
     * Replaced in onCreate by the chapter's page count before any indicator is created.
     */
    int pageCount = 10;
    /**
     * Base view id for the indicator radio buttons: page i (0-based) gets firstButtonId + i, which
     * selectIndicator relies on to find them again.
     */
    int firstButtonId = 15428;
    RelativeLayout mainLayout;
    String assetFolder = "desc/";

    /**
     * Joins every line of the asset into one string with the line breaks dropped, so the JSON must
     * not depend on newlines. Returns null if the asset cannot be opened. An IOException after
     * opening returns the text read so far, and any other failure after opening is rethrown once
     * the reader is closed.
     */
    private static String readAssetText(AssetManager assets, String fileName)
    {
        String text = "";

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(assets.open(fileName)));

            String line = "";
            while ((line = reader.readLine()) != null) {
                text += line;
            }

        } catch (IOException e) {
            // the file could not be opened; otherwise keep what was read so far
            if (reader == null) return null;
        } catch (Throwable e) {
            if (reader == null) return null;
            throw e;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
            }
        }

        return text;
    }
    /**
     * Margins apply only when the view already carries margin-capable layout params; otherwise the
     * call does nothing.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    private void exit() {
        finish();
    }


    /**
     * Takes a 0-based index and checks only that page's radio button, clearing all the others so
     * exactly one stays on.
     */
    public void selectIndicator(int pageIndex) {
        for (int i = 0; i < pageCount; ++i) {
            RadioButton radioButton = findViewById(firstButtonId + i);
            if (i == pageIndex) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
        }
    }
    /**
     * Takes a 1-based page number; pageNum 1 reads contentData.pages[0].
     */
    public void showPage(int pageNum) {

        contentHolder.removeAllViews();

        // page num is 1-based
        Page page = contentData.pages[pageNum-1];

        setTitle(contentData.title);

        Context context = this;


        // draw page title
        if (page.title!=null) {

            // add the title for the page
            final TextView title = new TextView(this);
            title.setText(page.title);
            title.setTypeface(null, Typeface.BOLD);
            setMargins(title, 4, 12, 8, 16);
            title.setPadding(4, 8, 4, 8);
            contentHolder.addView(title);
        }

        // Within each item the image is drawn above the text when both are present, and either may
        // be absent.
        final int itemCount = page.items.length;

        // draw page items
        for (int i=0; i< itemCount; ++i) {
            Page.Item item = page.items[i];

            if (item.image != null) {

                final ImageView image = new ImageView(context);

                final Bitmap im = TestUtil.loadBitmap(assets, assetFolder+item.image);
                image.setImageBitmap(im);
                setMargins(image, 8, 12, 8, 4);
                contentHolder.addView(image);
            }
            if (item.text!=null) {
                // add the text
                final TextView text = new TextView(this);
                text.setText(page.items[i].text);
                // The top margin is 4 when the text directly follows its item's image and 12 when
                // it stands alone, so image and caption stay visually grouped.
                setMargins(text, 8, (item.image != null)? 4:12, 8, 4);
                text.setPadding(4, 2, 4, 2);
                contentHolder.addView(text);
            }

        }


        // add some blank space at the bottom
        final TextView bottomSpacer = new TextView(this);
        // The tall blank view lets the last item scroll up away from the bottom edge.
        bottomSpacer.setHeight(800);
        setMargins(bottomSpacer, 8, 12, 8, 4);
        bottomSpacer.setPadding(4, 2, 4, 2);
        contentHolder.addView(bottomSpacer);



        selectIndicator(pageNum-1);
    }

    /**
     * Steps forward while below pageCount. On the last page it requests finish() and still redraws
     * the current page.
     */
    public void showNextPage() {
        if (currentPage<pageCount) {
            ++currentPage;
        } else {
            exit();
        }
        showPage(currentPage);
    }
    /**
     * Mirror of showNextPage: page 1 requests finish() instead of moving below 1.
     */
    public void showPreviousPage() {
        if (currentPage>1) {
            --currentPage;
        }
        else {
            exit();
        }
        showPage(currentPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content_viewer);

        mainLayout = findViewById(R.id.main_layout);
        contentHolder = findViewById(R.id.content_holder);
        positionIndicatorHolder = findViewById(R.id.position_indicator_holder);
        scrollView = findViewById(R.id.scroll_view);

        positionIndicatorHolder.removeAllViews();

        // read content from arguments
        final Intent intent = getIntent();
        contentFile = intent.getStringExtra("content");

        assets = getApplicationContext().getAssets();
        // The chapter JSON lives under assetFolder, so "content" = "x.json" reads asset
        // "desc/x.json".
        final String chapterJson = readAssetText(assets, assetFolder+contentFile);

        contentData = new Chapter(chapterJson);
        pageCount = contentData.getPageCount();


        // setup page indicators and their callbacks
        for (int i=0; i<pageCount; ++i) {

            // Copied into a final local so each click listener captures its own 1-based page
            // number.
            final int pageNum = i+1;
            // add radio button
            final RadioButton rb = new RadioButton(this);
            rb.setId(firstButtonId + i);
            rb.setGravity(Gravity.BOTTOM+Gravity.CENTER_HORIZONTAL);
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                showPage(pageNum);
                }
            });

            positionIndicatorHolder.addView(rb);
        }

        // read contents for item #1
        showPage(1);


        // The same swipe handling is attached to both the scroll view and the outer layout, so a
        // swipe works whether it starts over the content or outside it. A left swipe goes to the
        // next page and a right swipe to the previous one.
        scrollView.setOnTouchListener(new SwipeTouchListener(getApplicationContext()) {
            @Override
            public void onSwipeRight() {
                showPreviousPage();
            }

            @Override
            public void onSwipeLeft() {
                showNextPage();
            }

        });
        mainLayout.setOnTouchListener(new SwipeTouchListener(getApplicationContext()) {
            @Override
            public void onSwipeRight() {
                showPreviousPage();
            }

            @Override
            public void onSwipeLeft() {
                showNextPage();
            }

        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back-key event finishes the activity; auto-repeat events of a
                // held key go to the default handling.
                if (event.getRepeatCount() == 0) {
                    exit();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
