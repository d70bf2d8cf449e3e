/*
 * Supplies the registration pager with its step fragments. getItem builds a new fragment on every
 * call, with positions 0 to 3 giving the photo, personal info, tags and contact details steps. Any
 * other position gives the address step. getCount reports the page total passed to the
 * constructor, and currentFragment keeps the fragment most recently built.
 */
package com.lorraren.registrationnew;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class RegistrationPagerAdapter extends FragmentPagerAdapter {

    private int pageCount;

    Fragment currentFragment;

    public RegistrationPagerAdapter(FragmentManager fragmentManager, int pageCount) {
        super(fragmentManager);
        this.pageCount = pageCount;
    }


    @Override
    public Fragment getItem(int position) {

        if(position == 0){
            currentFragment  = new AddPhotoRegistrationFragment();

        }else if(position==1){
            currentFragment = new PersonalInfoFragment();
        }else if(position == 2){
            currentFragment = new TagsRegistrationFragment();
        }
        else if(position == 3){
            currentFragment = new ContactDetailsRegistrationFragment();
        }
        else {
            // Every position above 3, such as 4 or 7, lands here. The step order therefore depends
            // on pageCount staying at 5 or less.
            currentFragment = new AddressRegistrationFragment();
        }


        return currentFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }
}
