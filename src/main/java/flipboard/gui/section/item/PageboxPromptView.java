/*
 * Picks the prompt string from the pagebox hints' type and shows it as the text under the pagebox
 * title.
 */
package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;
import flipboard.model.SidebarGroup;

/** A pagebox that prompts the user (create an account, add a service...): its title and what it asks for. */
public class PageboxPromptView extends SimpleItemView implements PageboxItemView {

    public PageboxPromptView(Context context) {
        super(context, R.layout.item_pagebox_prompt);
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        // A missing pagebox, missing hints or missing type all leave type null.
        String type = pagebox != null && pagebox.pageboxHints != null ? pagebox.pageboxHints.type : null;
        int prompt;
        if ("pageboxCreateAccount".equals(type)) {
            prompt = R.string.pagebox_prompt_create_account;
        } else if ("pageboxAddService".equals(type)) {
            prompt = R.string.pagebox_prompt_add_service;
        } else if ("pageboxFindFriends".equals(type)) {
            prompt = R.string.pagebox_prompt_find_friends;
        } else {
            // Any other type, null included, falls back to the complete-profile prompt, so a null
            // pagebox still shows that prompt, with a null title.
            prompt = R.string.pagebox_prompt_complete_profile;
        }
        showText(titleView, pagebox != null ? pagebox.title : null);
        showText(textView, getResources().getString(prompt));
    }
}
