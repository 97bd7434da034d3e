/*
 * Wraps an inflated premium_dialog tree and finds its seven views once, in the constructor, so
 * callers use fields instead of searching the tree. inflate is the only factory.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.bratavex.mirroring.bigscreen.R;

/**
 * Binding for the full-screen premium offer (layout premium_dialog): icon, promotion countdown,
 * what-you-get text, price, discount, buy and close buttons.
 */
public final class PremiumDialogBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView promotionLine;
    @NonNull
    public final TextView whatYouGet;
    @NonNull
    public final TextView priceText;
    @NonNull
    public final TextView discountText;
    @NonNull
    public final Button buyButton;
    @NonNull
    public final View closeButton;

    /**
     * Each field comes from a plain findViewById on the root, so it holds null if the layout lacks
     * that id; the close button is looked up under R.id.c.
     */
    private PremiumDialogBinding(@NonNull RelativeLayout rootView) {
        this.rootView = rootView;
        icon = rootView.findViewById(R.id.premium_icon);
        promotionLine = rootView.findViewById(R.id.premium_promotion_line);
        whatYouGet = rootView.findViewById(R.id.premium_what_you_get);
        priceText = rootView.findViewById(R.id.premium_price_text);
        discountText = rootView.findViewById(R.id.premium_discount_text);
        buyButton = rootView.findViewById(R.id.premium_buy_button);
        closeButton = rootView.findViewById(R.id.c);
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PremiumDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the root's layout_ attributes are not applied. The cast holds only
        // while premium_dialog's root element is a RelativeLayout.
        return new PremiumDialogBinding((RelativeLayout) inflater.inflate(R.layout.premium_dialog, null, false));
    }
}
