/*
 * Maps a screen's fully qualified class name to an HTML page in the help assets and builds that
 * page's URL through AssetUtils. Several screens share a page. Any name not in the map, including
 * null, falls back to the index page.
 */
package com.qualedex.naga.security;

import android.content.Context;

import com.qualedex.naga.AssetUtils;
import com.qualedex.naga.controller.FormListFragment;
import com.qualedex.naga.controller.EmailFragment;
import com.qualedex.naga.controller.ResetPasswordFragment;
import com.qualedex.naga.controller.StudyListFragment;
import com.qualedex.naga.controller.review.ReviewFragment;
import com.qualedex.naga.controller.field.DiscreteFieldFragment;
import com.qualedex.naga.controller.field.CommentFieldFragment;
import com.qualedex.naga.controller.field.DateTimeFieldFragment;
import com.qualedex.naga.controller.field.DictionaryFieldFragment;
import com.qualedex.naga.controller.field.MultiSelectFieldFragment;
import com.qualedex.naga.controller.field.ScaleFieldFragment;
import com.qualedex.naga.controller.field.NumericFieldFragment;
import com.qualedex.naga.controller.field.TextFieldFragment;
import com.qualedex.naga.controller.field.BoxScaleFieldFragment;
import com.qualedex.naga.controller.field.VasScaleFieldFragment;
import com.qualedex.naga.controller.field.WongBakerFieldFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a Help documentation URL.
 */
public class HelpUrlResolver {
    private Context context;
    /**
     * Keys are Class.getName() values, so callers must pass the fragment's full class name, not
     * its simple name.
     */
    private Map<String, String> helpPages = new HashMap<>();

    public HelpUrlResolver(Context context) {
        this.context = context;
        // This entry must exist, because getHelpUrl uses it for every name it doesn't know.
        helpPages.put("index", "ePROHelp.html");
        helpPages.put(EmailFragment.class.getName(), "ForgotPasswordViewController.html");
        helpPages.put(ResetPasswordFragment.class.getName(), "ResetPasswordViewController.html");
        helpPages.put(ReviewFragment.class.getName(), "ReviewController.html");
        helpPages.put(StudyListFragment.class.getName(), "RegistrationStudyController.html");
        helpPages.put(FormListFragment.class.getName(), "SubjectTasksController.html");
        helpPages.put(DiscreteFieldFragment.class.getName(), "BristolStepController.html");
        helpPages.put(CommentFieldFragment.class.getName(), "CommentStepController.html");
        helpPages.put(DateTimeFieldFragment.class.getName(), "Date_TimeStepController.html");
        helpPages.put(DictionaryFieldFragment.class.getName(), "DictionaryStepController.html");
        // Multi-select fields reuse the dictionary page, and box and VAS scale fields both use the
        // VAS scale page.
        helpPages.put(MultiSelectFieldFragment.class.getName(), "DictionaryStepController.html");
        helpPages.put(ScaleFieldFragment.class.getName(), "Nrs_ScaleStepController.html");
        helpPages.put(NumericFieldFragment.class.getName(), "NumericStepController.html");
        helpPages.put(TextFieldFragment.class.getName(), "TextStepController.html");
        helpPages.put(BoxScaleFieldFragment.class.getName(), "Vas_ScaleStepController.html");
        helpPages.put(VasScaleFieldFragment.class.getName(), "Vas_ScaleStepController.html");
        helpPages.put(WongBakerFieldFragment.class.getName(), "Wong_BakerStepController.html");
    }

    public String getHelpUrl(String pageName) {
        String htmlPageName = helpPages.get(pageName);
        if (htmlPageName == null) {
            htmlPageName = helpPages.get("index");
        }
        // The page is resolved inside the help asset folder. Example: an unknown name yields the
        // URL of ePROHelp.html there.
        return AssetUtils.getAssetUrl(context, "help", htmlPageName);
    }
}
