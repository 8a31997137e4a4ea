/*
 * Shows product search results page by page in a list that asks for more rows as it scrolls.
 * getSearch is called from outside with a term, page and store id, and requests that page from
 * ServerApi along with the id of DataModel.currentAddress. The success callback parses a
 * ProductsPage, appends its products and records whether another page exists. When the list asks
 * for more, loadData moves to the next page and calls getSearch again with the stored term and
 * store id. A header with the result count is added once per new list, and clearResults removes it
 * together with the footer and rows. Tapping a row opens a product dialog for that row's id.
 */
package com.cyrimex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrimex.android.R;
import com.cyrimex.android.adapters.SearchAdapter;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ErrorFormMsg;
import com.cyrimex.android.model.ProductsPage;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.ui.SearchEndlessListView;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSearch extends Fragment implements SearchEndlessListView.EndlessListener{

    private View mRootView;
    private Activity mActivity;
    /**
     * Public, so code outside this class can reach the result rows.
     */
    public SearchAdapter mAdapter;
    private SearchEndlessListView mListView;

    private TextView mNumResults;
    private View resultsHeader;

    /**
     * Last page requested; loadData increments it to ask for the next one.
     */
    private int mPage;
    /**
     * Starts empty so that the first term of 3 or more characters counts as new in getSearch.
     */
    private String mTerm = "";
    private String mStoreId;

    /**
     * True once a page arrives without a next link; loadData then stops requesting.
     */
    private boolean noMoreData;

    /**
     * Guards against adding the results header twice; clearResults resets it.
     */
    private boolean headerIsVisible;

    private AlertDialog mErrorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i("ONRESUME >>>>>>>>>> SEARCH");
        // getSearch reads DataModel.currentAddress for every request, so it is loaded from
        // preferences when the shared value is null.
        if(DataModel.currentAddress == null)
        {
            DataModel.currentAddress = new PreferencesEditor(mActivity).getCurrentAddress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_search, container, false);

        mListView = (SearchEndlessListView)mRootView.findViewById(R.id.searchListView);
        mAdapter = new SearchAdapter(mActivity, R.layout.search_line_item);

        mListView.setLoadingView(R.layout.loading_layout);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row's tag holds the adapter's ViewHolder, and rows without one are ignored.
                SearchAdapter.ViewHolder vh = (SearchAdapter.ViewHolder) v.getTag();
                if(vh != null){
                    FragmentProductDialog frag = FragmentProductDialog.newInstance(vh.id, 0, null, null);
                    frag.show(getChildFragmentManager(),"Product_View");
                }
            }
        });
        mListView.setListener(this);

        // Both flags reset whenever the view is recreated, since the header and rows then start
        // fresh.
        noMoreData = false;
        headerIsVisible = false;

        //RESULTS HEADER
        resultsHeader = inflater.inflate(R.layout.search_results_line, null);
        mNumResults = (TextView) resultsHeader.findViewById(R.id.searchResultsCountText);

        return mRootView;
    }


    /**
     * Runs for a new term of at least 3 characters, or for any page after the first. For example,
     * "ab" or a repeat of the same term on page 1 is ignored (unless its first page failed), while
     * page 2 always goes through. Page 1 clears the old results first.
     */
    public void getSearch(String term, int page, String storeId, boolean isNewList){
        L.d("SEARCH:: FR: term vs mTerm : " + term + ", " + mTerm +  " : " + page);
        // && binds tighter than ||, so this reads as (a new term of 3 or more characters) or (page
        // greater than 1).
        if(!mTerm.contentEquals(term) && term.length() >= 3 || page > 1) {

            if(page == 1)
                clearResults();

            ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.searchProgressBar);
            progressBar.setVisibility(View.VISIBLE);

            // Stored before the request so that loadData can repeat the same search for the next
            // page.
            mTerm = term;
            mPage = page;
            mStoreId = storeId;

            ServerApi.getServerApi(mActivity).getSearchByCoords(new ServerApiResponse() {
                @Override
                public void onError(VolleyError _error) {
                    L.i("SEARCH:: FR: getSearchByCoords volley error " + _error);

                    ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.searchProgressBar);
                    progressBar.setVisibility(View.INVISIBLE);
                    // A failed first page forgets its term, so the same term can be searched again.
                    if(page == 1 && mTerm.contentEquals(term))
                        mTerm = "";

                    // Unlike 400 errors, other failures only hide the progress bar and show
                    // nothing.
                    if(_error.networkResponse != null &&_error.networkResponse.statusCode == 400
                            && _error.networkResponse.data != null){

                        try {
                            String mBody = new String(_error.networkResponse.data, "UTF-8" );
                            L.i("SEARCH:: FR: getSearchByCoords volley error " + mBody);

                            ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
                            if(newError.getErrorClass().contentEquals("FORM_ERROR")){
                                ErrorFormMsg jFormMsg = newError.getErrorFormMsg();


                                // Only a generic form message is shown here; this screen has no
                                // form fields to receive per-field errors.
                                String generic = jFormMsg.getGeneric();
                                if(generic != null)
                                    mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, generic);
                            } else if(newError.getErrorDialogMsg() != null){
                                mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, newError.getErrorDialogMsg());
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

                @Override
                public void onSuccess(JSONObject _response) {
                    L.i("SEARCH:: FR: getSearchByCoords >>> " + _response.toString());

                    ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.searchProgressBar);
                    progressBar.setVisibility(View.INVISIBLE);


                    ProductsPage productsPage  = GsonUtils.getGson().fromJson(_response.toString(), ProductsPage.class);
                    if(productsPage != null) {
                        // A new list replaces whatever rows are there and shows the total count in
                        // the header.
                        if(isNewList) {
                            mAdapter.clear();
                            mAdapter.notifyDataSetChanged();

                            //ADDING HEADER TO LIST
                            if(!headerIsVisible) {
                                mListView.addHeaderView(resultsHeader);
                                headerIsVisible = true;
                            }

                            mNumResults.setText(String.valueOf(productsPage.getCount()));
                        }
                        // Appends to the existing rows, so a later page adds to the earlier ones.
                        mListView.addNewData(productsPage.getProducts());
                        // For example, when page 2 has a next link, noMoreData stays false and the
                        // next loadData asks for page 3.
                        noMoreData = productsPage.getNext() == null;
                    }

                }

                @Override
                public void onSuccess(JSONArray _response) {

                }

                @Override
                public void onSuccess(String response) {

                }
            }, mTerm, String.valueOf(mPage), storeId, String.valueOf(DataModel.currentAddress.getId()));

        }
    }

    /**
     * Removing the header and resetting its flag lets the next new list add the header again.
     */
    public void clearResults(){

        mListView.removeHeaderView(resultsHeader);
        headerIsVisible = false;
        mListView.removeFooter();

        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only set when the context is an Activity; the adapter and ServerApi both get this value.
        if(context instanceof Activity)
            mActivity = (Activity)context;
    }




    /**
     * Called by SearchEndlessListView when it wants more rows. Because the page is then above 1,
     * getSearch runs whatever the term; once noMoreData is set, only the footer is removed.
     */
    @Override
    public void loadData() {
        //LOAD MORE ITEMS
        if(!noMoreData){
            mPage++;
            getSearch(mTerm, mPage, mStoreId, false);
        }else{
            mListView.removeFooter();
        }

    }
}
