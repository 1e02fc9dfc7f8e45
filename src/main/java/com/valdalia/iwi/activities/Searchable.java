package com.valdalia.iwi.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.SearchAdapter;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.NewPerson;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.providers.FriendColumns;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.MergeAdapter;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.EndlessListOnScrollListener;
import com.valdalia.iwi.views.HistorySearchView;

import fj.F;

import org.json.JSONObject;

public class Searchable extends IWIActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, EndlessListOnScrollListener.LoadMoreListener {
    private static final int LOADER_ID = 0;
    private static final String QUERY_KEY = "query";
    public static final String[] FRIENDS_PROJECTION = { "_id", "blist", "auid", "proto", "buid", "alias", "display", "status", "prim", "resource", "icon", "blocked", "starred", "_rank" };

    public static final String FRIENDS_SELECTION = " ( LOWER(_buid) GLOB ?" + " OR LOWER(_alias) GLOB ?" + " OR LOWER(_alias) GLOB ? )  AND (" + FriendColumns.FRIENDS_SELECTION + ")";
    private static final String IWI_DIR_HEADER = Util.getRString(R.string.iwi_directory).toUpperCase();
    public static final String TAG = Searchable.class.getSimpleName();
    private SearchAdapter contactsAdapter;
    private LinearLayout footerView;
    private TextView hasMoreText;
    private MergeAdapter mergeAdapter;
    private EndlessListOnScrollListener scrollListener;
    private String query;
    private ArrayAdapter separator;
    private ArrayAdapter<NewPerson> people;
    private int page;
    public static final String SHOW_ONLY_DIR_SEARCH = "show_only_dir";
    private boolean showOnlyDir = false;

    private void doMySearch(String query) {
        Bundle appData = Util.bundlePair(QUERY_KEY, query);
        getSupportLoaderManager().restartLoader(LOADER_ID, appData, this);
        // a new query shows the directory afresh, from its first page
        separator.clear();
        people.clear();
        page = 0;
        scrollListener.setHasMore(true);
        scrollListener.setLoading(false);
        if (query.length() < 3) {
            hideFooter();
            this.query = null;
        } else {
            this.query = query;
            separator.add(IWI_DIR_HEADER);
            showFooter();
        }
    }

    public static CursorLoader getCursorLoader(Context context, int id, Bundle args) {
        String query = args.getString(QUERY_KEY).toLowerCase();

        String selection = FRIENDS_SELECTION;

        String[] selectionArgs = getSelectionArgs(query);
        String sortOrder = "_rank DESC, _alias";

        return new CursorLoader(context, FriendColumns.FRIENDS_URI, FRIENDS_PROJECTION, selection, selectionArgs, sortOrder);
    }

    public static String[] getSelectionArgs(String query) {
        return new String[] { query + "*", query + "*", "*[ .-]" + query + "*" };
    }

    private void handleIntent(Intent intent) {
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        if (appData != null) {

        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            showResult(intent.getData());
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // a search sent without a query lists everyone, as an empty one does
            doMySearch(query != null ? query : "");
        } else {
            doMySearch("");
        }
    }

    private void hideFooter() {
        footerView.setVisibility(View.GONE);
    }

    @Override
    public void loadMore() {
        final String q = query;
        if (q == null)
            return;
        IWI.buddyList.searchPeople(q, page++, new F<JSONObject, Void>() {
            public Void f(JSONObject msg) {
                // a page of an earlier query is dropped
                if (!q.equals(query))
                    return null;
                JSONObject data = JSONUtil.getJSONObject("data", msg);
                for (Object o : JSONUtil.jsonArrayToList(JSONUtil.getJSONArray("people", data))) {
                    NewPerson person = new NewPerson();
                    person.uid = JSONUtil.getString("uid", (JSONObject) o);
                    person.username = JSONUtil.getString("username", (JSONObject) o);
                    person.display_name = JSONUtil.getString("display_name", (JSONObject) o);
                    people.add(person);
                }
                if (!JSONUtil.getBoolean("more", data))
                    onNoMoreResults();
                onListUpdate();
                return null;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        contactsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setOnItemClickListener(this);
        EditText searchBox = (EditText) findViewById(R.id.search_box);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doMySearch(s.toString());
            }
        });
        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LayoutInflater inflater = getLayoutInflater();
        setupFooter(list, inflater);
        hideFooter();
        contactsAdapter = new SearchAdapter(this, null);
        separator = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
        people = new ArrayAdapter<NewPerson>(this, android.R.layout.simple_list_item_1);
        showOnlyDir = getIntent().getBooleanExtra(SHOW_ONLY_DIR_SEARCH, false);
        mergeAdapter = new MergeAdapter();
        if (!showOnlyDir)
            mergeAdapter.addAdapter(contactsAdapter);
        mergeAdapter.addAdapter(separator);
        mergeAdapter.addAdapter(people);
        list.setAdapter(mergeAdapter);
        scrollListener = new EndlessListOnScrollListener(this, hasMoreText);
        list.setOnScrollListener(scrollListener);
        super.setActionBarAsBack();
        handleIntent(getIntent());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return getCursorLoader(this, id, args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInviteCreated(String inviteLink) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object obj = adapterView.getItemAtPosition(position);
        if (obj instanceof Cursor) {
            Cursor cursor = (Cursor) obj;
            if (cursor != null) {
                String key = Buddy.getKey(cursor);
                Util.startChat(this, key);
            }
        } else if (obj instanceof NewPerson) {
            // the person is asked for as a contact of the user's IWI account
            IWI.buddyList.sendAddBuddy(IWI.accounts.getIwiAccountUid(), Proto.PROTO_IWI, ((NewPerson) obj).username, null);
            showLongToast(R.string.friend_request_sent);
        }
    }

    @Override
    public void onListUpdate() {
        scrollListener.setLoading(false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        contactsAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        contactsAdapter.swapCursor(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        query = null;
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onNoMoreResults() {
        scrollListener.setHasMore(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == R.id.home) {
            Intent homeIntent = new Intent(this, Home.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void setupFooter(ListView list, LayoutInflater inflater) {
        footerView = (LinearLayout) inflater.inflate(R.layout.new_people_list_has_more, null);
        hasMoreText = (TextView) footerView.findViewById(R.id.new_people_list_has_more);
        list.addFooterView(footerView);
    }

    private void showFooter() {
        footerView.setVisibility(View.VISIBLE);
    }

    private void showResult(Uri uri) {
        if (uri.getLastPathSegment().equals("-1")) {
            startActivity(new Intent(this, HistorySearchView.class));
            finish();
        } else {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Buddy friend = Buddy.fromCursor(cursor);
                    String friendKey = friend.getKey();
                    Util.startChat(this, friendKey);
                } else {
                    IWILOG.e(TAG, "cursor moveToFirst failed");
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }
}
