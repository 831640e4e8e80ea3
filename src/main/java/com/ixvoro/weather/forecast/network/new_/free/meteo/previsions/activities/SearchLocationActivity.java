/*
 * Location search screen. Typed text is debounced through an RxJava subject and looked up in the
 * local address store. A geocode request goes to the server when the local lookup finds nothing,
 * when the search key is pressed, or when the prompt under the list is tapped. A matching server
 * reply that arrives before a 10-second timeout is saved locally, and the list is then refilled by
 * repeating the local search. lastQuery, pendingQuery and waitingForServer are shared across these
 * paths to drop stale replies and skip repeated lookups. Picking an address saves it unless a copy
 * is already stored, returns it and finishes.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.AddressListAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.ResultSearch;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.search.SearchAddress;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.search.SearchAddressEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.ApiUrls;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherRequestHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements OnItemSelectedListener {

    LinearLayout layoutRoot;

    private EditText searchInput;

    private AddressListAdapter adapter;
    private ImageView clearButton;
    private TextView emptyResultView;
    private ListView resultList;
    /**
     * Backing list for the adapter; each search path clears and refills it in place, and
     * onItemSelected indexes it by position.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private PublishSubject<String> searchSubject;
    /**
     * Untrimmed field text from the latest change; replies whose text differs from it after
     * trimming are dropped.
     */
    private String lastQuery = "";
    /**
     * Query sent to the server and not yet answered or timed out; searchLocally skips a query
     * equal to it, and the timeout and the server reply both reset it to empty.
     */
    private String pendingQuery = "";


    private View progressBar;
    private View contentView;

    private boolean keyboardVisible = false;
    /**
     * True from a server request until its reply or its timeout; whichever comes first clears it,
     * so the other does nothing.
     */
    private boolean waitingForServer = false;
    private Handler handler;

    @Override
    public void onCallback() {
        super.onCallback();
        // Picks the background for the stored theme index, default 1; a value outside 0 to 5
        // leaves the layout background unchanged.
        int chanceInterfaceUnit = PreferenceHelper.getIntSPR("key_chance_interface_unit", getActivityContext(), 1);
        if (chanceInterfaceUnit == 0) {
            layoutRoot.setBackgroundColor(getActivityContext().getResources().getColor(R.color.theme_background_0));
        } else if (chanceInterfaceUnit == 1) {
            layoutRoot.setBackgroundColor(getActivityContext().getResources().getColor(R.color.theme_background_1));
        } else if (chanceInterfaceUnit == 2) {
            layoutRoot.setBackground(getActivityContext().getResources().getDrawable(R.drawable.theme_background_2));
        } else if (chanceInterfaceUnit == 3) {
            layoutRoot.setBackground(getActivityContext().getResources().getDrawable(R.drawable.theme_background_3));
        } else if (chanceInterfaceUnit == 4) {
            layoutRoot.setBackgroundColor(getActivityContext().getResources().getColor(R.color.theme_background_4));
        } else if (chanceInterfaceUnit == 5) {
            layoutRoot.setBackground(getActivityContext().getResources().getDrawable(R.drawable.theme_background_5));
        }
    }

    /**
     * Runs 10 seconds after a server request. If no reply has cleared waitingForServer by then, it
     * hides the progress bar and falls back to local results for the current text.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitingForServer) {
                waitingForServer = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                searchLocally(searchInput.getText().toString().trim());
                // Clearing pendingQuery lets later local searches for the same text run again.
                pendingQuery = "";
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        layoutRoot = (LinearLayout) findViewById(R.id.search_root);

        // Applies the theme background before the other views are set up; layoutRoot must already
        // be assigned.
        onCallback();

        initViews();

        // In right-to-left layouts the search icon moves to the right-hand drawable slot, and the
        // list gets a 5dp left margin and a 15dp right margin.
        if (WeatherUtils.isRtl(this)) {
            (((EditText) findViewById(R.id.search_input))).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search, 0);
            FrameLayout.LayoutParams marginLayoutParams = (FrameLayout.LayoutParams) resultList.getLayoutParams();
            marginLayoutParams.setMargins(UtilsLib.convertDPtoPixel(this, 5), 0, UtilsLib.convertDPtoPixel(this, 15), 0);
            resultList.setLayoutParams(marginLayoutParams);
        }


    }

    private void initViews() {
        contentView = findViewById(R.id.search_root);

        progressBar = findViewById(R.id.progressBar);
        clearButton = (ImageView) findViewById(R.id.search_clear_button);
        emptyResultView = (TextView) findViewById(R.id.search_on_server_text);

        searchInput = (EditText) findViewById(R.id.search_input);
        resultList = (ListView) findViewById(R.id.search_result_list);
        emptyResultView.setVisibility(View.GONE);
        // The subject must exist before the text watcher added below pushes text into it.
        initSearchSubject();
        initKeyboardListener();

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present the button empties the field. With the field already empty it
                // hides the keyboard if shown, otherwise it leaves the screen.
                if (searchInput.getText().toString().isEmpty()) {
                    if (keyboardVisible) {
                        UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                    } else {
                        onBackPressed();
                    }
                } else {
                    searchInput.setText("");
                }
            }
        });

        emptyResultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt runs an explicit server search for the trimmed text.
                emptyResultView.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                searchOnServer(searchInput.getText().toString().trim());
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // lastQuery is updated on every change, before the debounce, so a reply for
                // earlier text is recognised as stale.
                lastQuery = searchInput.getText().toString();
                // An empty field clears the list at once rather than going through the debounce,
                // whose subscriber ignores empty text anyway.
                if (searchInput.getText().toString().isEmpty()) {
                    emptyResultView.setVisibility(View.GONE);
                    addresses.clear();
                    refreshList();
                } else {
                    searchSubject.onNext(searchInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // This exact trimmed text sets MainActivity.shouldRefreshOnLaunch; the server search below
                    // still runs for it.
                    if (searchInput.getText().toString().trim().equals("testkinhdovido")) {
                        MainActivity.shouldRefreshOnLaunch = true;
                    }
                    emptyResultView.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                    searchOnServer(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

    }

    private void initSearchSubject() {
        searchSubject = PublishSubject.create();
        // Only the last text after 400 ms without a new change is searched; results arrive on the
        // main thread because searchLocally touches views.
        searchSubject.debounce(400, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        if (s == null || s.isEmpty()) {
                            return;
                        }
                        searchLocally(s);
                    }
                });
    }

    private void initKeyboardListener() {
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Root view height minus content height; more than 200 pixels is read as the soft
                // keyboard being shown. Example: root 1920 and content 1100 give 820, so
                // keyboardVisible becomes true.
                int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
                if (heightDiff > 200) {
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        });
    }

    /**
     * Function refresh list Address
     */
    public void refreshList() {
        // Each refresh builds a new adapter over the same addresses list.
        adapter = new AddressListAdapter(this, addresses, this);
        resultList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        resultList.setVisibility(View.VISIBLE);
    }

    private void searchLocally(final String query) {
        // Skips the lookup for a query that is already waiting on the server, whose reply repeats
        // the local search itself.
        if (pendingQuery.equals(query)) {
            return;
        }

        DebugLog.loge("searchLocal");
        ApplicationModules.getInstance().searchLocal(this, query, new ApplicationModules.SearchLocalListener() {
            @Override
            public void onSuccess(String searchText, List<Address> searchResults) {
                // Compared against lastQuery so a reply for older text never replaces the list. Both
                // are trimmed, as the timeout's fallback passes the trimmed text.
                final boolean isCurrent = lastQuery.trim().equals(searchText.trim());
                try {
                    if (isCurrent) {
                        addresses.clear();
                        // Caps the list at 50 entries: 80 local matches show the first 50, and 12
                        // matches show all 12.
                        if (searchResults.size() >= 50) {
                            addresses.addAll(new ArrayList<>(searchResults.subList(0, 50)));
                        } else {
                            addresses.addAll(searchResults);
                        }
                        refreshList();
                        // With no local match the same query goes to the server. With matches, the
                        // prompt is shown so the user can still ask the server.
                        if (addresses.isEmpty()) {
                            emptyResultView.setVisibility(View.GONE);
                            searchOnServer(query);
                        } else {
                            emptyResultView.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        });

    }

    private void searchOnServer(String query) {
        // Without network only a toast is shown; pendingQuery, the progress bar and the timeout
        // are left as they were.
        if (WeatherUtils.isNetworkAvailable(this)) {
            pendingQuery = query;
            progressBar.setVisibility(View.VISIBLE);
            waitingForServer = true;
            DebugLog.loge("searchOnServer");

            WeatherRequestHelper request = new WeatherRequestHelper();
            request.getResponseWithTagAndExtra(ApiUrls.getAddressGeocodeUrl(query), "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, query);
            startTimeout();

        } else {
            Toast.makeText(getActivityContext(), getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }

    }

    public void startTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing any pending timeout first restarts the 10-second wait for the newest request.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10000L);
    }

    private void saveSearchResults(String searchText, ResultSearch resultSearch) {
        // Nothing is stored for empty text or a missing result list.
        if (searchText == null || searchText.isEmpty() || resultSearch == null || resultSearch.getResults() == null) {
            return;
        }

        SearchAddress searchAddress = new SearchAddress();
        // The stored key is the search text with diacritics removed.
        searchAddress.key = WeatherUtils.removeDiacritics(searchText);

        List<SearchAddressEntity> searchResults = new ArrayList<>();

        for (int i = 0; i < resultSearch.getResults().size(); i++) {
            // Each result is converted separately, so one that throws, for example with no
            // geometry, is skipped without losing the rest.
            try {
                Address address = resultSearch.getResults().get(i);
                SearchAddressEntity searchAddressEntity = new SearchAddressEntity();
                searchAddressEntity.address_name = address.getFormatted_address();
                searchAddressEntity.country_name = "";
                searchAddressEntity.latitude = address.getGeometry().getLocation().getLat();
                searchAddressEntity.longitude = address.getGeometry().getLocation().getLng();
                searchResults.add(searchAddressEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        searchAddress.results = searchResults;

        ApplicationModules.getInstance().saveAddressSearched(this, searchAddress);
    }

    @Override
    public synchronized void finishSafely() {
        // Replaces the once-only guard of BaseActivity; here every back press calls finish
        // directly.
        closeActivity();
    }

    private void closeActivity() {
        this.finish();
    }

    @Override
    public void onSuccess(RequestType type, String response, final String searchText) {
        super.onSuccess(type, response, searchText);
        DebugLog.logd("searchText: " + searchText);
        if (type.equals(RequestType.LOCATION_REQUEST)) {

            // A parse failure gives null, and the reply is then ignored.
            final ResultSearch resultSearch = parseResultSearch(response);
            if (resultSearch != null) {

                // Results are saved even when the reply is stale or late, so later local searches
                // can find them.
                saveSearchResults(searchText, resultSearch);

                // The list is only updated if the answer matches the current text (both trimmed, as
                // the search key sends it) and the timeout has not fired yet.
                if (searchText.trim().equals(lastQuery.trim()) && waitingForServer) {

                    waitingForServer = false;
                    // The list is refilled from the local store, which now holds the saved
                    // results, not straight from the response.
                    ApplicationModules.getInstance().searchLocal(this, lastQuery, new ApplicationModules.SearchLocalListener() {
                        @Override
                        public void onSuccess(String text, List<Address> searchResults) {
                            progressBar.setVisibility(View.GONE);
                            emptyResultView.setVisibility(View.GONE);
                            pendingQuery = "";

                            // Checked again because the field may have changed while the local
                            // lookup ran.
                            final boolean isCurrent = searchInput.getText().toString().equals(text);
                            if (isCurrent) {
                                try {
                                    addresses.clear();
                                    addresses.addAll(searchResults);
                                    refreshList();

                                } catch (Exception e) {
                                    DebugLog.loge(e);
                                }

                                // A no-result toast appears only after the server answer also
                                // produced no local match.
                                if (addresses.isEmpty()) {
                                    UtilsLib.showToast(getActivityContext(), getString(R.string.search_no_result));
                                }
                            }
                        }
                    });

                }

            }
        }
    }

    /**
     * Parses in two steps, text to JsonObject and then to ResultSearch; any exception, such as
     * malformed JSON, yields null.
     */
    private ResultSearch parseResultSearch(String response) {
        ResultSearch result = null;

        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            result = gson.fromJson(jsonObject, new TypeToken<ResultSearch>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }

    /* Event listener interface */
    @Override
    public void onItemSelected(View v, int position, boolean longClick) {
        switch (v.getId()) {
            case R.id.address_container: {

                // An address counts as already saved when a stored one has a non-null formatted
                // address equal to it, ignoring case.
                boolean exist = false;
                List<Address> savedAddresses = Preference.getAddressList(getActivityContext());
                if (savedAddresses != null) {
                    for (int i = 0; i < savedAddresses.size(); i++) {
                        Address savedAddress = savedAddresses.get(i);
                        boolean hasName = savedAddress.getFormatted_address() != null;
                        // The non-short-circuit & still calls equalsIgnoreCase when the stored
                        // name is null; that call returns false for a null argument.
                        if ((addresses.get(position).getFormatted_address().equalsIgnoreCase(savedAddress.getFormatted_address()) & hasName)) {
                            exist = true;
                            break;
                        }
                    }

                }

                // A new address is stored and returned with RESULT_OK under
                // KEY_ADD_ADDRESS_SEARCH; a duplicate closes the screen without this method
                // setting a result.
                if (!exist) {
                    Preference.addDataBase(this, addresses.get(position));
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    intent.putExtra("KEY_ADD_ADDRESS_SEARCH", addresses.get(position));
                }
                finish();
                break;
            }
        }
    }
}
