/*
 * Feeds an expandable list whose group headers come from a cursor of list names and whose children
 * are friends or group chats, queried per group from a content provider. For each group,
 * getChildrenCursor runs the child query. newGroupView and newChildView inflate a row and store a
 * view holder in its tag. The bind methods later read that tag and fill the row from a Buddy built
 * from the cursor. Children come in two kinds, each with its own holder and layout pair, and
 * getChildType reports the kind so that recycled views match it. Layout ids, inflater, resolver
 * and screen density are fixed at construction.
 */
package com.valdalia.iwi.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.providers.FriendColumns;
import com.valdalia.iwi.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyExpandableListAdapter extends MyCursorTreeAdapter {

    /**
     * Caches the three views of a group header so that bindGroupView does not search the view tree
     * on every bind.
     */
    public static class GroupViewHolder {
        /**
         * The view must come from a group layout holding these ids, because findViewById returns
         * null for a missing id and the field would then be null.
         */
        public static GroupViewHolder makeHolder(View v) {
            return new GroupViewHolder(
                    (TextView) v.findViewById(R.id.group_view_name),
                    (ImageView) v.findViewById(R.id.expander),
                    (TextView) v.findViewById(R.id.clean_up_button)
            );
        }

        public final TextView groupName;
        public final ImageView groupIndicator;
        public final TextView cleanUp;

        public GroupViewHolder(TextView groupName, ImageView groupIndicator, TextView cleanUp) {
            this.groupName = groupName;
            this.groupIndicator = groupIndicator;
            this.cleanUp = cleanUp;
        }
    }

    /**
     * Holds the views of one friend row; it is built once per inflated row and kept as that row's
     * tag.
     */
    public static class BuddyRowHolder {

        /**
         * The call slot is passed as null, so rows built here never have a call view.
         */
        public static BuddyRowHolder makeHolder(View v) {
            return new BuddyRowHolder(
                    (ImageView) v.findViewById(R.id.icon),
                    v.findViewById(R.id.icon_shadow),
                    (TextView) v.findViewById(R.id.toptext),
                    (TextView) v.findViewById(R.id.bottomtext),
                    (ImageView) v.findViewById(R.id.primitive_icon),
                    null,
                    (FrameLayout) v.findViewById(R.id.pic_and_prim),
                    (ImageView) v.findViewById(R.id.proto_icon)
            );
        }

        /**
         * Fills a friend row with its presence icon, optional avatar, name, status, info-click
         * handler and protocol badge. scale is the screen density, used to turn PRIM_SIZE into
         * pixels.
         */
        public static void bindBuddy(final BuddyRowHolder t, Buddy buddy, final Context context, float scale) {
            final String key = buddy.getKey();

            t.prim.setImageDrawable(Util.getPrimDrawable(buddy.getPrim()));
            // With avatars enabled, the image loads asynchronously. The default image shows while
            // loading, for an empty uri and on failure, and results are cached in memory and on
            // disk.
            if (IWI.iwiPreferences.getBuddyIconsPref()) {
                String imageUri = buddy.getIconPath();
                final DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.default_image)
                        .showImageForEmptyUri(R.drawable.default_image)
                        .showImageOnFail(R.drawable.default_image)
                        .cacheInMemory()
                        .cacheOnDisc()
                        .build();
                ImageLoader.getInstance().displayImage(imageUri, t.buddyIcon, options);
                // The dp size becomes pixels, rounded to nearest by adding 0.5 before truncation:
                // at density 0.75, 18 × 0.75 = 13.5, plus 0.5 gives 14. Anchored bottom-right, the
                // presence icon sits over the corner of the avatar.
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams((int) (0.5 + PRIM_SIZE * scale), (int) (0.5 + PRIM_SIZE * scale), Gravity.BOTTOM | Gravity.RIGHT);
                t.prim.setLayoutParams(params);

                t.buddyIcon.setVisibility(View.VISIBLE);
                t.buddyIconShadow.setVisibility(View.VISIBLE);
            } else {
                // Without avatars, the icon and its shadow take no space, and the presence icon
                // keeps the same size but is centred in the frame.
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams((int) (0.5 + PRIM_SIZE * scale), (int) (0.5 + PRIM_SIZE * scale), Gravity.CENTER);
                t.prim.setLayoutParams(params);
                t.buddyIcon.setVisibility(View.GONE);
                t.buddyIconShadow.setVisibility(View.GONE);
            }

            t.buddyName.setText(buddy.getDisplAlias());

            t.buddyStatus.setText(buddy.getStatus());
            // The status line takes no space when the buddy has no status.
            t.buddyStatus.setVisibility(
                    buddy.hasStatus()
                            ? View.VISIBLE
                            : View.GONE);

            // The listener uses the key read at the top of the method. Each bind replaces the
            // previous listener, so a recycled row opens the info of the friend it now shows.
            t.picAndPrim.setOnClickListener(new View.OnClickListener () {
                public void onClick(View v) {
                    Util.showFriendInfo(context, key);
                }
            });

            // Native-protocol rows get no badge, and other protocols get their icon. Visibility is
            // set in both branches because the row may be recycled from the other case.
            if(buddy.proto == Proto.PROTO_IWI) {
                t.proto.setVisibility(View.GONE);
            } else {
                t.proto.setVisibility(View.VISIBLE);
                t.proto.setImageResource(Util.getProtoIcon(buddy.proto));
            }
        }

        public final View buddyIconShadow;
        public final ImageView buddyIcon;
        public final TextView buddyName;
        public final TextView buddyStatus;
        public final ImageView prim;
        /**
         * Stays null for holders built by makeHolder.
         */
        public final ImageView call;
        public final FrameLayout picAndPrim;
        public final ImageView proto;

        public BuddyRowHolder(ImageView buddyIcon, View buddyIconShadow, TextView buddyName, TextView buddyStatus, ImageView prim, ImageView call, FrameLayout picAndPrim, ImageView proto) {
            this.buddyIconShadow = buddyIconShadow;
            this.buddyIcon = buddyIcon;
            this.buddyName = buddyName;
            this.buddyStatus = buddyStatus;
            this.prim = prim;
            this.call = call;
            this.picAndPrim = picAndPrim;
            this.proto = proto;
        }

    }

    /**
     * Holds the views of a child row that stands for a group chat rather than a single friend.
     */
    public static class GroupRowHolder {

        public static GroupRowHolder makeHolder(View v) {
            return new GroupRowHolder(
                    (ImageView) v.findViewById(R.id.icon),
                    v.findViewById(R.id.icon_shadow),
                    (TextView) v.findViewById(R.id.toptext),
                    (FrameLayout) v.findViewById(R.id.icon_wrap),
                    (ImageView) v.findViewById(R.id.mute_icon)
            );
        }

        /**
         * Fills a group-chat row with an optional avatar using the group default image, the name,
         * an info-click handler and the mute indicator. Unlike bindBuddy, it has no presence icon
         * to resize.
         */
        public static void bindGroup(final GroupRowHolder t, final Buddy buddy, final Context context) {
            if (IWI.iwiPreferences.getBuddyIconsPref()) {
                String imageUri = buddy.getIconPath();
                final DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.default_group_image)
                        .showImageForEmptyUri(R.drawable.default_group_image)
                        .showImageOnFail(R.drawable.default_group_image)
                        .cacheInMemory()
                        .cacheOnDisc()
                        .build();
                ImageLoader.getInstance().displayImage(imageUri, t.groupIcon, options);
                t.groupIcon.setVisibility(View.VISIBLE);
                t.iconShadow.setVisibility(View.VISIBLE);
            } else  {
                t.groupIcon.setVisibility(View.GONE);
                t.iconShadow.setVisibility(View.GONE);
            }
            t.groupName.setText(buddy.getDisplAlias());
            // The key is read from buddy when the row is tapped. The listener is replaced on each
            // bind, so a recycled row opens the group it currently shows.
            t.iconWrap.setOnClickListener(new View.OnClickListener () {
                public void onClick (View v) {
                    Util.showFriendInfo(context, buddy.getKey());
                }
            });

            // The muted state is read from the shared buddy list at bind time, so the indicator
            // changes only when the row is bound again.
            if (IWI.buddyList.isGroupMuted(buddy.getGid())) {
                t.muteIcon.setVisibility(View.VISIBLE);
            } else {
                t.muteIcon.setVisibility(View.GONE);
            }
        }

        final ImageView groupIcon;
        final TextView groupName;
        final FrameLayout iconWrap;
        final ImageView muteIcon;
        public final View iconShadow;

        public GroupRowHolder(ImageView groupIcon, View groupIconShadow, TextView groupName, FrameLayout iconWrap, ImageView muteIcon) {
            this.groupIcon = groupIcon;
            this.groupName = groupName;
            this.iconWrap = iconWrap;
            this.muteIcon = muteIcon;
            this.iconShadow = groupIconShadow;
        }

    }

    /**
     * getChildType must return values from 0 to CHILD_TYPE_COUNT - 1, so a new row kind needs a
     * new constant and a larger count.
     */
    private static final int CHILD_TYPE_BUDDYROW = 0;
    private static final int CHILD_TYPE_GROUPROW = 1;
    private static final int CHILD_TYPE_COUNT = 2;

    /**
     * Side length of the presence icon in density-independent pixels, scaled in bindBuddy.
     */
    private static final int PRIM_SIZE = 18;

    /**
     * Layout ids given to the constructor; the group pair is chosen by expansion state and the
     * child pairs by the last-child flag, both at inflation time.
     */
    private int collapsedGroupLayout;
    private int expandedGroupLayout;

    private int buddyRowChildLayout;
    private int buddyRowLastChildLayout;

    private int groupRowChildLayout;
    private int groupRowLastChildLayout;

    private LayoutInflater inflater;
    private ContentResolver resolver;
    /**
     * Display density in pixels per dp, read once at construction.
     */
    final float scale;

    public MyExpandableListAdapter(Context context, Cursor cursor,
                          int collapsedGroupLayout, int expandedGroupLayout,
                          int buddyRowChildLayout, int buddyRowLastChildLayout,
                          int groupRowChildLayout, int groupRowLastChildLayout,
                          boolean autoRequery)
    {
        super(cursor, context, autoRequery);
        scale = context.getResources().getDisplayMetrics().density;
        this.collapsedGroupLayout = collapsedGroupLayout;
        this.expandedGroupLayout = expandedGroupLayout;

        this.buddyRowChildLayout = buddyRowChildLayout;
        this.buddyRowLastChildLayout = buddyRowLastChildLayout;

        this.groupRowChildLayout = groupRowChildLayout;
        this.groupRowLastChildLayout = groupRowLastChildLayout;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resolver = context.getContentResolver();
    }

    /**
     * Uses one layout for both group states and the same layout for last and other children.
     */
    public MyExpandableListAdapter(Context context, Cursor cursor,
                          int collapsedGroupLayout,
                          int buddyRowChildLayout,
                          int groupRowChildLayout,
                          boolean autoRequery)
    {
        this (
                context, cursor,
                collapsedGroupLayout, collapsedGroupLayout,
                buddyRowChildLayout, buddyRowChildLayout,
                groupRowChildLayout, groupRowChildLayout,
                autoRequery
        );
    }


    /**
     * Returns the view to show, which may not be the one passed in. If the recycled view's tag is
     * the holder of the other kind, a fresh row is inflated for this cursor row. For example, a
     * view tagged with a BuddyRowHolder that is offered for a group row fails the instanceof test
     * and is replaced.
     */
    @Override
	protected View bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        View resultView = view;
        Buddy buddy = Buddy.fromCursor(cursor);


        if (buddy.isGroup()) {
            if (!(resultView.getTag() instanceof GroupRowHolder)) {
                // Inflated without a parent, so the new row is not attached here; the caller
                // receives it through the return value.
                resultView = newChildView(context, cursor, isLastChild, null);
            }

            GroupRowHolder.bindGroup(((GroupRowHolder) resultView.getTag()), buddy, context);
        } else {
            if (!(resultView.getTag() instanceof BuddyRowHolder)) {
                resultView = newChildView(context, cursor, isLastChild, null);
            }

            BuddyRowHolder.bindBuddy(((BuddyRowHolder) resultView.getTag()), buddy, context, scale);
        }

        return resultView;
	}


    /**
     * Expects the GroupViewHolder tag set by newGroupView. Reading "blist" throws
     * IllegalArgumentException if the cursor lacks that column. The indicator image is set from
     * isExpanded on every bind, so a header inflated in one state and rebound in another still
     * shows the right icon.
     */
    @Override
	protected View bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		GroupViewHolder holder = (GroupViewHolder) view.getTag();

		String groupName = cursor.getString(cursor.getColumnIndexOrThrow("blist"));
		// Show the fold/spread icon
		holder.groupIndicator.setVisibility(View.VISIBLE);
		// Set the group name
		holder.groupName.setText(groupName.toUpperCase());

		// Hide the 'Clean Up' button
		holder.cleanUp.setVisibility(View.GONE);

		// Set fold/spread icon according to the folding state
		holder.groupIndicator.setImageResource(
				isExpanded ? R.drawable.icn_expanded
						   : R.drawable.icn_collapsed);

		return view;
	}

	/**
	 * Decides the kind from the child row's key with the same test newChildView uses, so views
	 * recycled by type carry the holder the bind step expects.
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		Cursor cursor = this.getChild(groupPosition, childPosition);
		return Util.isGroup(Buddy.getKey(cursor)) ? CHILD_TYPE_GROUPROW : CHILD_TYPE_BUDDYROW;
	}

	@Override
	public int getChildTypeCount() {
		return CHILD_TYPE_COUNT;
	}

	/**
	 * The group name is read from column 1 of the group cursor and used twice: encoded into the
	 * URI path and bound to blist=?. For "Work Team", the path segment becomes "Work%20Team" and
	 * the argument stays "Work Team". Rows are sorted by _alias.
	 */
	@Override
	public Cursor getChildrenCursor(Cursor friendsListCursor) {
		String groupName = friendsListCursor.getString(1);

		Uri buddiesInGroupUri = Uri.withAppendedPath(FriendColumns.FRIENDS_FOR_GROUP_BASE_URI, Uri.encode(groupName));
		String where = FriendColumns.FRIENDS_SELECTION + " AND blist=?";
		String[] whereArgs = new String[] {groupName};
		String orderBy = "_alias";

		return resolver.query(buddiesInGroupUri, null, where, whereArgs, orderBy);
	}

	/**
	 * Declares that row ids stay attached to the same rows when the data changes.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Picks the layout from the key's group test and the isLastChild flag, then stores the
	 * matching holder as the tag for the bind step.
	 */
	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		View view;
        if (Util.isGroup(Buddy.getKey(cursor))) {
            view = inflater.inflate(isLastChild ? groupRowLastChildLayout : groupRowChildLayout, parent, false);
            view.setTag(GroupRowHolder.makeHolder(view));
        } else {
            view = inflater.inflate(isLastChild ? buddyRowLastChildLayout : buddyRowChildLayout, parent, false);
            view.setTag(BuddyRowHolder.makeHolder(view));
        }
        return view;
	}

	/**
	 * The header layout is chosen by expansion state at inflation, and its holder is stored in the
	 * tag for bindGroupView.
	 */
	@Override
	public View newGroupView(Context context, Cursor friendsCursor, boolean isExpanded, ViewGroup parent) {
		View view = inflater.inflate(isExpanded? expandedGroupLayout : collapsedGroupLayout , parent, false);
		view.setTag(GroupViewHolder.makeHolder(view));
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
