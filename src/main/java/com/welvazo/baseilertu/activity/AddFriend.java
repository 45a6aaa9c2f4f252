/*
 * Activity that searches other users by keyword and sends friend requests from the result list.
 * Pressing Enter resets the list and page, then searchUser posts an XML body through RequestTask.
 * Scrolling to the end fetches the next page while hasMoreToLoad is set and isLoading is clear.
 * Both request kinds answer in onRequestCompleted, which uses currentTask to pick the handling: a
 * search reply appends V3user rows and updates paging, and an add reply removes the user whose
 * button was clicked. The hint and title come from JSON strings in DbHandler's language row 0.
 */
package com.welvazo.baseilertu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.common.XMLUtils;
import com.welvazo.baseilertu.entity.User;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddFriend extends BaseActivity implements AsyncListener {
    DbHandler db;
    AlertDialog mAlertDialog;
    /**
     * Task codes stored in currentTask and compared in onRequestCompleted.
     */
    private final int SEARCH_USER = 0;
    private final int ADD_FRIEND = 1;
    /**
     * Set just before each request starts; the most recently started request decides how the next
     * reply is handled.
     */
    private int currentTask;
    private UsersAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so changes here followed by
     * notifyDataSetChanged update the rows.
     */
    private List<User> users;
    /**
     * The user whose add button was clicked last; a successful add reply removes this entry from
     * users.
     */
    private User user;
    ListView mListView;
    EditText txtSearch;
    /**
     * Zero-based page index sent as lastpage; a new search resets it to 0 and each end-of-list
     * scroll raises it by one.
     */
    private int page = 0;
    /**
     * Starts true so scrolling cannot fetch a page before the first search. A search response
     * sets it back to false; after an error reply or a failed parse the page is stepped back.
     */
    private boolean isLoading = true;
    /**
     * Copied from haveMoreItems in each successful search reply; scroll paging runs only while it
     * is true.
     */
    private boolean hasMoreToLoad = false;
    View footer;
    /**
     * Keyword kept from the last Enter press so that later pages use it even if the field text has
     * changed since.
     */
    private String searchStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = ((ListView) findViewById(R.id.lv_users));
        // The footer row is inflated hidden and added as non-selectable before setAdapter, the
        // order older ListView versions require for footers.
        footer = getLayoutInflater().inflate(R.layout.footer_loading, null);
        footer.setVisibility(View.GONE);
        mListView.addFooterView(footer, null, false);
        users = new ArrayList<User>();
        // The adapter wraps the shared users list and reads it on every redraw.
        adapter = new UsersAdapter(this, users);
        mListView.setAdapter(adapter);
        initView();
    }

    private void initView() {
        mListView.setOnScrollListener(onScrollListener);
        txtSearch = (EditText) findViewById(R.id.addfriend_search);
        txtSearch.setOnKeyListener(onKeyListener);
        db = new DbHandler(this);
        // getFriend returns a JSON string; if it cannot be parsed or lacks ph_search, the hint is
        // left unchanged and the error is only logged.
        String f = db.getLanguage(0).getFriend();

        String title_search="";
        try {
            JSONObject jobj = new JSONObject(f);
            title_search= jobj.getString("ph_search");
            txtSearch.setHint(title_search);
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }
    }

    // Loads the next page once the list is scrolled to its end
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // totalItemCount includes the footer, so with 14 users shown the total is 15, and
            // firstVisibleItem 10 plus visibleItemCount 5 equals 15 and counts as the end of the
            // list.
            if (hasMoreToLoad && firstVisibleItem + visibleItemCount == totalItemCount)
                if (!isLoading && Utils.checkConnection(AddFriend.this)) {
                    // The page is raised before the request; onRequestCompleted lowers it again if
                    // the reply is an error or cannot be parsed.
                    page++;
                    searchUser();
                }
        }
    };

    // Starts a new search when Enter is pressed in the search field
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the ACTION_DOWN of Enter starts a search, so the matching ACTION_UP does not
            // start a second one; returning true consumes the key, and every other key returns
            // false and reaches the field normally.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Old results are cleared at once so the new search starts from an empty list.
                users.clear();
                adapter.notifyDataSetChanged();
                page = 0;
                // A previous search with no more items removed the footer; it is added back hidden
                // so paging can show it again.
                if (mListView.getFooterViewsCount() == 0) {
                    footer.setVisibility(View.GONE);
                    mListView.addFooterView(footer, null, false);
                }
                searchStr = txtSearch.getText().toString();
                searchUser();
                // Hides the soft keyboard after the search starts so the results can be seen.
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                return true;
            }
            return false;
        }

    };

    public void searchUser() {
        // htmlEncode escapes markup characters so the keyword cannot break the XML body; "a<b" is
        // sent as "a&lt;b".
        String body = "<searchkeyword>" + TextUtils.htmlEncode(searchStr) + "</searchkeyword>";
        // The page index tells the server which page of results to return.
        body += "<lastpage>" + page + "</lastpage>";
        String request = Utils.generateRequest("shoplomo.friend-search", this,
                preferences, "", body);
        // Set before the request so scroll events cannot start another page until the reply is
        // handled.
        isLoading = true;
        currentTask = SEARCH_USER;
        // The activity is passed as the listener, so the reply comes back to onRequestCompleted.
        RequestTask requestTask = new RequestTask(this, this);
        requestTask.setShowProgressDialog(true);
        requestTask.execute(new String[]{Constants.URL_SEARCH_USER, request});
    }

    public void addFriend(long id) {
        // The id is a long, so it goes into the attribute without escaping.
        String body = "<user id=\"" + id + "\">";
        body += "</user>";
        String request = Utils.generateRequest("shoplomo.friend-add", this,
                preferences, "", body);
        // An add request does not touch isLoading or page, so its reply never triggers the page
        // rollback below.
        currentTask = ADD_FRIEND;
        RequestTask requestTask = new RequestTask(this, this);
        requestTask.setShowProgressDialog(true);
        requestTask.execute(new String[]{Constants.URL_ADD_FRIEND, request});
    }

    @Override
    public void onRequestCompleted(String result) {
        // The loading footer is hidden on every reply, including null ones.
        footer.setVisibility(View.GONE);
        // On a null result nothing else runs: the list, page and isLoading keep their values.
        if (result != null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(result));
                Document doc = builder.parse(is);
                // Any errorDesc element marks an error reply whichever request was made;
                // Utils.alertError shows it from the parsed document.
                if (doc.getElementsByTagName("errorDesc").getLength() > 0) {
                    Utils.alertError(this, doc, mAlertDialog);
                } else if (currentTask == ADD_FRIEND) {
                    // Removes the entry stored in user when its add button was clicked;
                    // List.remove matches it by equals.
                    users.remove(user);
                    adapter.notifyDataSetChanged();
                } else if (currentTask == SEARCH_USER) {
                    // Each V3user element becomes one row; its id attribute is parsed as a long
                    // and given, family and imageUrl are read as child values.
                    NodeList list = doc.getElementsByTagName("V3user");
                    int count = list.getLength();
                    for (int i = 0; i < count; i++) {
                        // Each entry has its own try, so one bad entry, such as a non-numeric id,
                        // is skipped while the others are still added.
                        try {
                            Element element = (Element) list.item(i);
                            long id = Long.parseLong(element.getAttribute("id"));
                            String given = XMLUtils.getString(element, "given");
                            String family = XMLUtils.getString(element,
                                    "family");
                            String imageUrl = XMLUtils.getString(element,
                                    "imageUrl");
                            User user = new User(id, "", given, family, "",
                                    User.UserType.Member, true, imageUrl, "");
                            users.add(user);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    hasMoreToLoad = XMLUtils.getBoolean(doc,
                            "haveMoreItems");
                    adapter.notifyDataSetChanged();
                    // Clearing isLoading here marks the search as handled, so the rollback below
                    // is skipped.
                    isLoading = false;
                    // With more pages the footer stays in the list but hidden; without them it is
                    // removed so the list ends at the last user.
                    if (hasMoreToLoad)
                        footer.setVisibility(View.GONE);
                    else
                        mListView.removeFooterView(footer);
                }
            } catch (Exception e) {
                // A parse failure is only printed; isLoading is still true, so the rollback below
                // runs.
                e.printStackTrace();
            }
            // An error reply or a failed parse: the page is asked for again on the next scroll.
            if (currentTask == SEARCH_USER && isLoading) {
                isLoading = false;
                // Example: a scroll raised page from 1 to 2, the reply held errorDesc, so page
                // returns to 1 and the next end-of-list scroll asks for page 2 again.
                page--;
            }

        }

    }

    @Override
    public View.OnClickListener getTopLeftListener() {
        // The top-left button goes back, then sets RESULT_CANCELED with an empty intent and
        // finishes.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                Intent result = new Intent();
                AddFriend.this.setResult(Activity.RESULT_CANCELED, result);
                AddFriend.this.finish();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses an open alert so it is not left attached to a paused window.
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    @Override
    protected String getActivityTitle() {
        // The title comes from title_add_friend in the common JSON; if that fails, the sign_up
        // string resource is returned.
        db = new DbHandler(this);
        String title_add_friend = getString(R.string.sign_up);
        String common = db.getLanguage(0).getCommon();
        try {
            JSONObject jobj = new JSONObject(common);
            title_add_friend = jobj
                    .getString("title_add_friend");
        } catch (Exception e) {
            Log.d("error title", "error" + e);
        }
        return title_add_friend;
    }

    /**
     * Row adapter over the shared users list; each row shows an avatar, a name and an add button.
     */
    public class UsersAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        /**
         * This initial list is replaced in the constructor by the list passed in.
         */
        private List<User> items = new ArrayList<User>();
        public ImageLoader imageLoader;

        public UsersAdapter(Context context, List<User> items) {
            layoutInflater = LayoutInflater.from(context);
            this.items = items;
            // Images load through ImageLoader with default_user as the placeholder.
            imageLoader = new ImageLoader(context, R.drawable.default_user);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public User getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final User item = items.get(position);
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lv_users, null);
                holder = new ViewHolder();
                holder.image = ((ImageView) convertView
                        .findViewById(R.id.users_image));
                holder.name = ((TextView) convertView
                        .findViewById(R.id.users_name));
                holder.add = ((Button) convertView
                        .findViewById(R.id.users_btnAdd));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            imageLoader.displayImage(holder.image, item.getImageUrl());

            holder.name.setText(Utils.getUserName(item));
            // A new listener is set on each bind, so a recycled row's button acts on the user now
            // shown rather than the one shown before.
            holder.add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stores the clicked user before the request so the success reply can remove
                    // that row.
                    user = item;
                    addFriend(user.getId());
                }
            });
            return convertView;
        }

        private class ViewHolder {
            public ImageView image;
            TextView name;
            Button add;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Hides the soft keyboard when leaving the screen.
        Utils.hideKeyboard(AddFriend.this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_addfriend;
    }
}
