/*
 * Declares view holder types for a profile screen's header and body and keeps the context, an
 * inflater, a color span and the person being shown. Only the constructor sets these instance
 * fields; the holders just group the widgets so they are looked up once per view.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdalia.iwi.R;
import com.valdalia.iwi.data.NewPerson;

public class StrangerProfileAdapter{

	
    /**
     * Header widgets: title, an image and a layout for the premium badge.
     */
    static class HeaderHolder {
        View view;
        TextView title;
        ImageView primitive;
        LinearLayout premium_badge;
    }
    
    /**
     * Body widgets grouped by section: linked social accounts, location and work details,
     * interests, bio, and the two contacts lists with their captions.
     */
    static class ViewHolder {
        View parent;
        ImageView googleLinkedButton;
        ImageView twitterLinkedButton;
        ImageView linkedinLinkedButton;
        ImageView facebookLinkedButton;
        ImageView phoneCountryImage;
        TextView location;
        TextView domainsText;
        TextView universityText;
        TextView employerText;

        TextView linkedAndVerifiedText;
        LinearLayout linkedAccountsLayout;
        
        TextView interestsText;
    	TextView bio;
    	boolean isBioLong;
        LinearLayout contactsLayout;
        LinearLayout contactsOfLayout;
        TextView contactsText;
        TextView contactsOfText;
    }
	

	public static final int INTERESTS_MAX_CHARACTERS = 150;
	public static final String TAG = StrangerProfileAdapter.class.getSimpleName();
	final ForegroundColorSpan blueColorSpan;
	private static final ForegroundColorSpan headerColorSpan = new ForegroundColorSpan(R.color.tag_blue);
    private final LayoutInflater inflater;
	private final Context context;
	private NewPerson person;
	public static final int BIO_MAX_CHARACTERS = 150;

	
	public StrangerProfileAdapter(Context context, int listID, NewPerson p) {
	    this.context = context;
	    person = p;
	    // The resource id is resolved to an actual color value through getResources().getColor
	    // before the span is built.
	    blueColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.tag_blue));
	    // Taken from the system service on the stored context rather than through
	    // LayoutInflater.from.
	    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

}
