/*
 * Lists store entries as one sequence: caller-supplied header views, then one row per Buyable,
 * then footer views, all counted together by getCount. getView finds which section a position
 * falls in, fills a freshly inflated store_item row from its Buyable, and colours every row by its
 * overall position. The buy button carries its Buyable as a tag, so click handling can get it back
 * from the view.
 */
package com.obnomex.shot.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.mobile.commons.util.view.ViewUtils;
import com.obnomex.shot.R;
import com.obnomex.shot.model.BuyMethod;
import com.obnomex.shot.model.Buyable;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.widget.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public class StoreAdapter<T extends Buyable> extends ArrayAdapter<T> {
    private List<T> objects;
    private List<View> firstItems;
    private List<View> lastItems;
    private LayoutInflater inflater;

    public StoreAdapter(final Context context, final List<T> objects, final int itemsLayoutResourceId) {
        super(context, itemsLayoutResourceId, objects);
        this.objects = objects;
        this.firstItems = new ArrayList<View>();
        this.lastItems = new ArrayList<View>();
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Views appear in the order they are added; this method does not call notifyDataSetChanged
     * itself.
     */
    public void addFirst(View item) {
        firstItems.add(item);
    }

    public void addLast(View item) {
        lastItems.add(item);
    }

    @Override
    public int getCount() {
        return firstItems.size() + objects.size() + lastItems.size();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rowView = null;

        // With 2 headers, 5 buyables and 1 footer, positions 0-1 show the headers, 2-6 show
        // buyables 0-4, and 7 shows the footer.
        int index = position;
        if (index < firstItems.size()) {
            rowView = firstItems.get(index);
        } else {
            index -= firstItems.size();
            if (index < objects.size()) {
                // A new row is inflated on every call; convertView is not reused.
                rowView = inflater.inflate(R.layout.store_item, parent, false);
                TextView detail = (TextView) rowView.findViewById(R.id.store_item_detail);
                TextView subDetail = (TextView) rowView.findViewById(R.id.store_item_subdetail);
                CustomTextView buyButton = (CustomTextView) rowView.findViewById(R.id.store_item_buy);
                ImageView icon = (ImageView) rowView.findViewById(R.id.store_item_icon);

                Buyable b = objects.get(index);

                setIcon(icon, b);
                detail.setText(b.getDetail());
                // TextUtils.isEmpty is true for both null and empty text, and either case shows a
                // single space.
                if (TextUtils.isEmpty(b.getSubDetail())) {
                    subDetail.setText(" ");
                } else {
                    subDetail.setText(b.getSubDetail());
                }
                setBuyButton(buyButton, b);
            } else {
                index -= objects.size();
                if (index < lastItems.size()) {
                    rowView = lastItems.get(index);
                }
            }
        }

        // The position includes the header items, so the colours alternate across the whole list,
        // and header and footer views get their backgrounds overwritten too.
        applyRowColor(position, rowView);

        return rowView;
    }

    /**
     * Even positions use getEvenRowColor (soft grey) and odd ones use getOddRowColor (white); a
     * subclass can override either.
     */
    protected void applyRowColor(final int position, final View rowView) {
        if (position % 2 == 0) {
            rowView.setBackgroundColor(getEvenRowColor());
        } else {
            rowView.setBackgroundColor(getOddRowColor());
        }
    }

    public int getOddRowColor() {
        return Constants.getColor(R.color.white);
    }

    public int getEvenRowColor() {
        return Constants.getColor(R.color.softGrey);
    }

    /**
     * Types not listed keep whatever icon background the inflated layout gives them.
     */
    private void setIcon(final ImageView view, final Buyable b) {
        switch (b.getType()) {
            case COINS_1:
                ViewUtils.setBackgroundImage(getContext(), view, R.drawable.store_coin01_icon, true);
                break;
            case COINS_2:
                ViewUtils.setBackgroundImage(getContext(), view, R.drawable.store_coin02_icon, true);
                break;
            case COINS_3:
                ViewUtils.setBackgroundImage(getContext(), view, R.drawable.store_coin03_icon, true);
                break;
            case COINS_4:
                ViewUtils.setBackgroundImage(getContext(), view, R.drawable.store_coin04_icon, true);
                break;
            case COINS_5:
                ViewUtils.setBackgroundImage(getContext(), view, R.drawable.store_coin05_icon, true);
                break;
            case BOMBS_1:
                ViewUtils.setBackgroundImage(getContext(), view, R.drawable.store_icon_bomb1, true);
                break;
            case BOMBS_2:
                ViewUtils.setBackgroundImage(getContext(), view, R.drawable.store_icon_bomb2, true);
                break;
            case BOMBS_3:
                ViewUtils.setBackgroundImage(getContext(), view, R.drawable.store_icon_bomb3, true);
                break;
            default:
                break;
        }
    }

    private void setBuyButton(final CustomTextView buyButton, final Buyable b) {
        BuyMethod method = b.getMethod();

        // COIN shows the cost as a whole number with a coin icon. MONEY treats the cost as
        // hundredths, so 199 shows the cash symbol plus "1.99" and 150 shows "1.5". LIKE only
        // swaps the background and keeps the layout's text.
        switch (b.getMethod().getType()) {
            case COIN:
                buyButton.setText(String.valueOf(method.getCost()));
                buyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_coin_small, 0, 0, 0);
                break;
            case MONEY:
                buyButton.setText(Constants.getString(R.string.common_buttons_cashSymbol)
                        + String.valueOf(method.getCost() / 100.0));
                buyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case LIKE:
                buyButton.setBackgroundResource(R.drawable.store_bt_like);
                break;
            default:
                break;
        }

        // The tag is set for every method type, including those the switch ignores.
        buyButton.setTag(b);
    }
}
