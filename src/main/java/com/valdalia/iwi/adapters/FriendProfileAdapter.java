/*
 * Shows one buddy's profile as a two-row list with sticky headers. Row 0 is an empty spacer whose
 * top padding comes from the constructor; row 1 holds status, display name, ID and account. Each
 * row gets its own header: header 0 is blank and transparent so it looks like an ordinary item,
 * and header 1 shows the buddy's alias and prim icon. The two row kinds are told apart by their
 * tag: the spacer has none and the profile row carries a ViewHolder, so a recycled view is reused
 * only by the kind it matches.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.util.Util;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FriendProfileAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    public static final String TAG = FriendProfileAdapter.class.getSimpleName();

    public static final int BIO_MAX_CHARACTERS = 150;
    public static final int INTERESTS_MAX_CHARACTERS = BIO_MAX_CHARACTERS;

    private int padding;
    private Buddy buddy;
    private Context context;
    private LayoutInflater inflater;
    final ForegroundColorSpan blueColorSpan;

    public FriendProfileAdapter(Context context, int padding,
            Buddy buddy) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.padding = padding;
        this.buddy = buddy;
        blueColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.tag_blue));
    }

    private static String getAccountText(Account account) {
        // New-Facebook accounts are shown by alias, all others by uid.
        return account.proto.isNewFb() ? account.getAlias() : account.getUid();
    }

    private static String getIdKeyText(Account account) {
        // Non-new-Facebook protocols get " ID" appended to their friendly name; new-Facebook ones
        // get nothing.
        return account.proto.userFriendlyString() +
                (account.proto.isNewFb() ? "" : " ID");
    }

    private static String getIdText(Buddy buddy) {
        // For new-Facebook buddies the ID is shown as a profile link built from buid; otherwise
        // the raw buid is shown.
        return buddy.proto.isNewFb() ?
            "https://facebook.com/" + buddy.buid :
            buddy.buid;
    }

    private View getProfileView(View convertView) {
        ViewHolder holder;
        View view;
        // A null tag marks the spacer row, so such a view cannot be rebound as a profile and a new
        // one is inflated.
        if (convertView == null || convertView.getTag() == null) {
            // Inflating with a null parent means the layout's own root layout_ attributes are not
            // applied.
            view = inflater.inflate(R.layout.friend_profile, null);
            holder = new ViewHolder();
            holder.parent = view;
            holder.status = (TextView) view.findViewById(R.id.status);
            holder.id = (TextView) view.findViewById(R.id.buddy_id);
            holder.idKey = (TextView) view.findViewById(R.id.id);
            holder.displayName = (TextView) view.findViewById(R.id.display_name);
            holder.account = (TextView) view.findViewById(R.id.account);
            holder.displayNameRow = view.findViewById(R.id.display_name_row);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        setupProfile(holder);
        return view;
    }

    private void setupProfile(ViewHolder holder) {
        holder.status.setText(buddy.getStatus());
        // The display-name row shows only when the name is non-empty and differs from the alias
        // already shown in the header.
        if (!TextUtils.isEmpty(buddy.getDisplayName()) && !buddy.getDisplAlias().equals(buddy.getDisplayName())) {
            holder.displayNameRow.setVisibility(View.VISIBLE);
            holder.displayName.setText(buddy.getDisplayName());
        } else {
            holder.displayNameRow.setVisibility(View.GONE);
        }

        Account account = IWI.accounts.getAccount(buddy.account_uid, buddy.proto);
        // When no matching account is found, the ID, key and account views keep whatever text they
        // already had.
        if (account != null) {
            holder.id.setText(getIdText(buddy));
            holder.idKey.setText(getIdKeyText(account));
            holder.account.setText(getAccountText(account));
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public long getHeaderId(int position) {
        // Each position is its own header id, so row 0 and row 1 each get a separate sticky
        // header.
        return position;
    }

    @Override
    public View getHeaderView(int position, View convertView,
            ViewGroup parent) {
        View result;
        TextHolder holder;
        if (convertView == null) {
            result = inflater.inflate(R.layout.stranger_profile_header, null);
            holder = new TextHolder();
            holder.view = result;
            holder.title = (TextView) result.findViewById(R.id.text);
            result.setTag(holder);
        } else {
            result = convertView;
            holder = (TextHolder) convertView.getTag();
        }
        //hide the title for the invisible header so it shows up the same as other items
        if (position == 0) {
            // Header 0 is cleared of text, background and prim drawable because a recycled header
            // may have come from position 1.
            holder.title.setText("");
            holder.view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            holder.title.setText(buddy.getDisplAlias());
            holder.view.setBackgroundColor(context.getResources().getColor(R.color.stranger_profile_header_color));
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, Util.getPrimResource(buddy.getPrim()), 0);
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no data object; getView builds them from the buddy and position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected View getPaddingView(View convertView) {
        View result;
        // A recycled view is reused only if its tag is null, as spacers are; a profile row passed
        // in here is dropped and a new spacer is inflated.
        if (convertView == null || convertView.getTag() != null) {
	        result = inflater.inflate(R.layout.empty_view, null);
	        result.setTag(null);
	        // Only the top padding comes from the constructor; the other sides keep the layout's
	        // values.
	        result.setPadding(result.getPaddingLeft(), padding, result.getPaddingRight(),
	                result.getPaddingBottom());
	    }
	    else
	        result = convertView;
	    return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // Position 0 is always the spacer and 1 the profile, matching the fixed count of 2.
        if (position == 0)
            result = getPaddingView(convertView);
        else
            result = getProfileView(convertView);
        return result;
    }

    /**
     * Caches the profile row's views; a non-null tag of this type is also how getPaddingView
     * recognises a profile row.
     */
    static class ViewHolder {
        TextView id;
        View parent;
        TextView idKey;
        TextView status;
        TextView account;
        TextView displayName;
        View displayNameRow;
    }

    /**
     * Caches the header's title and root view so getHeaderView can restyle a recycled header.
     */
    public static class TextHolder {
        TextView title;
        View view;
    }

}
