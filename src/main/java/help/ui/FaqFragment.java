package help.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.net.NonRetriableInterceptor;
import app.net.QueryGetRequest;
import app.net.RequestParams;
import app.net.StatusCodeInterceptor;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.SdkCore;
import app.res.StringRes;
import app.trie.TrieIndexer;
import core.Task;
import core.TaskRunner;
import dynamicform.BaseFragment;
import dynamicform.FormActivity;
import errors.ApiException;
import request.Session;
import storage.IndexFactory;
import support.FaqResult;
import ui.MessageRenderer;

/**
 * An FAQ section (its questions; a tap opens one) or one FAQ (question and answer), as the
 * support server gives them.
 */
public class FaqFragment extends BaseFragment {
    public static final String SECTION_ID = "section_id";
    public static final String QUESTION_ID = "question_id";

    public static FaqFragment newSection(String sectionId) {
        return with(SECTION_ID, sectionId);
    }

    public static FaqFragment newQuestion(String questionId) {
        return with(QUESTION_ID, questionId);
    }

    /**
     * The arguments hold exactly one of the two keys, and onViewCreated checks SECTION_ID first.
     */
    private static FaqFragment with(String key, String id) {
        FaqFragment fragment = new FaqFragment();
        Bundle args = new Bundle();
        args.putString(key, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean allowBackNavigation() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.hs__faq_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        final RecyclerView list = root.findViewById(IdRes.hs__faq_list);
        list.setLayoutManager(new LinearLayoutManager(root.getContext()));
        // A section id wins. For example, section "12" gives "/faq_sections/12/", and only without
        // one is the question id used.
        final String sectionId = requireArguments().getString(SECTION_ID);
        final String path = sectionId != null ? "/faq_sections/" + sectionId + "/"
                : "/faqs/" + requireArguments().getString(QUESTION_ID) + "/";
        final TaskRunner sdk = SdkCore.getInstance().component.component;
        // The request runs as an SDK task. Views are touched only in runnables posted back through
        // post.
        sdk.execute(new Task() {
            @Override
            public void execute() {
                try {
                    HashMap<String, String> params = RequestParams.userParams(sdk.getTaskManager().getCurrentTask().user);
                    // A failed request surfaces as ApiException and a body that is not a JSON
                    // object as JSONException, and both go to the catch below.
                    final JSONObject answer = new JSONObject(new StatusCodeInterceptor(new NonRetriableInterceptor(
                            new QueryGetRequest(path, sdk, SdkCore.getInstance().platform))).intercept(new Session(params)).body);
                    sdk.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been removed while the request ran. Without
                            // this check, getString and the activity cast would fail.
                            if (isAdded()) {
                                show(root, list, answer);
                            }
                        }
                    });
                } catch (final ApiException | JSONException e) {
                    sdk.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // Request failures show their own error code, while an unreadable
                                // body shows the generic error.
                                MessageRenderer.render(e instanceof ApiException ? ((ApiException) e).errorCode
                                        : errors.ErrorType.GENERIC, root);
                            }
                        }
                    });
                }
            }
        });
    }

    public final void show(View root, RecyclerView list, JSONObject answer) {
        TextView title = root.findViewById(IdRes.hs__faq_title);
        title.setText(answer.optString("title"));
        JSONArray faqs = answer.optJSONArray("faqs");
        // No faqs array means the path named one question, so its body is shown under the generic
        // help header.
        if (faqs == null) {
            setToolbarTitle(getString(StringRes.hs__help_header));
            ((TextView) root.findViewById(IdRes.hs__faq_body)).setText(answer.optString("body"));
            return;
        }
        setToolbarTitle(answer.optString("title"));
        final List<FaqResult> questions = new ArrayList<>();
        // Each title word is stored with the question's position i, which the search below uses as
        // an index into questions.
        TrieIndexer indexer = new TrieIndexer(faqs.length());
        for (int i = 0; i < faqs.length(); i++) {
            JSONObject faq = faqs.optJSONObject(i);
            questions.add(new FaqResult(faq.optString("publish_id"), faq.optString("title"), new ArrayList<String>()));
            // \W+ splits on anything but ASCII letters, digits and underscore, so "Wi-Fi setup"
            // gives Wi, Fi and setup.
            for (String word : faq.optString("title").split("\\W+")) {
                indexer.insert(word, 1, i);
            }
        }
        // The index is written once, after every title is in and before the search field appears.
        indexer.writeAll();
        // Rows carry the question's publish id as their tag, and the cast expects a FormActivity
        // host.
        final View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FormActivity) requireActivity()).show(newQuestion((String) v.getTag()));
            }
        };
        list.setAdapter(new SearchResultAdapter(questions, open));
        EditText search = root.findViewById(IdRes.hs__faq_search);
        // Search is offered only for sections.
        search.setVisibility(View.VISIBLE);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim();
                // A blank or all-space query shows the full list again.
                if (query.isEmpty()) {
                    list.setAdapter(new SearchResultAdapter(questions, open));
                    return;
                }
                List<FaqResult> results = new ArrayList<>();
                for (int id : IndexFactory.search(query)) {
                    FaqResult question = questions.get(id);
                    // The query's words go with each hit, so "reset pass" gives reset and pass.
                    results.add(new FaqResult(question.id, question.title, Arrays.asList(query.split("\\W+"))));
                }
                // The second listener opens the conversation from the results list.
                list.setAdapter(new SearchResultsAdapter(query, results, open, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FormActivity) requireActivity()).openConversation();
                    }
                }));
            }
        });
    }
}
