/*
 * Shows one linked sheet as a card. The constructor inflates the linked_sheet layout into this
 * group, and link fills its title, optional subtitle, optional sticker, see-also label and main
 * image from a Sheet.Overview. Measuring and layout are handed straight to the first child, so the
 * inflated layout must give exactly one root view. The main image is not requested inside link
 * itself but on the image's next pre-draw pass, after layout.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;

public class LinkedSheetView extends ViewGroup
{

    public LinkedSheetView(@NotNull final Context context)
    {
        super(context);
        inflate();
    }

    private void inflate()
    {
        // Passing this as the root attaches the inflated views as children, so they exist before
        // link runs its findViewById lookups.
        inflate(getContext(), R.layout.linked_sheet, this);
        @NotNull final TextView seeAlso = (TextView) findViewById(R.id.see_also);
        assert seeAlso != null;
        seeAlso.setTextColor(App.Colors.MAIN.getColor(App.get().getSource()));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        @NotNull final View child = getChildAt(0);
        assert child != null;
        // The child fills the whole view; the arguments are in parent coordinates, so with l=10
        // and r=310 the child spans 0 to 300.
        child.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        @NotNull final View child = getChildAt(0);
        assert child != null;
        child.measure(widthMeasureSpec, heightMeasureSpec);
        // This view takes exactly the size the child asks for under the same specs.
        setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    public final void link(@NotNull final Sheet.Overview linkedSheet, final boolean seeAlso)
    {
        @NotNull final TextView title = (TextView) findViewById(R.id.title);
        assert title != null;
        title.setText(linkedSheet.getName());

        @NotNull final TextView subtitle = (TextView) findViewById(R.id.subtitle);
        assert subtitle != null;
        final String description = linkedSheet.getDescription();
        if (description == null)
        {
            subtitle.setVisibility(GONE);
        } else
        {
            subtitle.setVisibility(VISIBLE);
            subtitle.setText(description);
        }

        @NotNull final RequestFixedWidthImageView sticker = (RequestFixedWidthImageView) findViewById(R.id.linked_sheet_sticker);
        assert sticker != null;
        final String stickerUrl = linkedSheet.getStickerUrl();
        // Resource id 0 is set before each bind so a sticker from an earlier link call is not left
        // showing.
        sticker.setImageResource(0);
        if (stickerUrl == null)
        {
            sticker.setVisibility(GONE);
        } else
        {
            sticker.setBitmapAsync(stickerUrl, false);
            sticker.setVisibility(VISIBLE);
        }

        @NotNull final View seeAlsoView = findViewById(R.id.see_also);
        assert seeAlsoView != null;
        seeAlsoView.setVisibility(seeAlso ? VISIBLE : GONE);

        @NotNull final RequestFixedWidthImageView image = (RequestFixedWidthImageView) findViewById(R.id.image);
        assert image != null;
        @NotNull final ViewTreeObserver viewTreeObserver = image.getViewTreeObserver();
        assert viewTreeObserver != null;
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {

            @Override
            public boolean onPreDraw()
            {
                @NotNull final ViewTreeObserver viewTreeObserver = image.getViewTreeObserver();
                assert viewTreeObserver != null;
                // The listener removes itself, so each link call loads the image once.
                viewTreeObserver.removeOnPreDrawListener(this);
                final String imageUrl = linkedSheet.getImageUrl();
                // A null or empty URL, or one ending in a slash such as a folder path with no file
                // name, falls back to the default image URL.
                if (imageUrl == null || imageUrl.length() == 0 || imageUrl.endsWith("/"))
                {
                    image.setBitmapAsync(App.Images.DEFAULT.getUrl(), true, LinkedSheetView.this, null, 0L);
                } else
                {
                    image.setBitmapAsync(imageUrl, true, LinkedSheetView.this, null, 0L);
                }
                // Returning true lets the pending frame draw.
                return true;
            }
        });
    }
}
