/*
 * Base fragment that holds a title, icon, flag and numeric id, set through newInstance or the
 * setters and read back through the getters. It overrides no lifecycle methods, so subclasses
 * supply their own views.
 */
package lpm.kz.kopilka.fragments;

import android.support.v4.app.Fragment;

public class KFragment extends Fragment {

    private String title;
    private String flag;
    /**
     * An int handed in through newInstance or setIcon and returned by getImage.
     */
    private int icon;
    private int id;

    /**
     * id is the value returned by getFragmentId.
     */
    public static KFragment newInstance(String title, int id, int icon, String flag) {
        KFragment myFragment = new KFragment();
        myFragment.title = title;
        myFragment.id = id;
        myFragment.icon = icon;
        myFragment.flag = flag;

        return myFragment;
    }

    public int getFragmentId(){
        return id;
    }
    public int getImage(){
        return icon;
    }

    public String getTitle(){
        return title;
    }
    public String getFlag(){
        return flag;
    }
    /**
     * Writes only this class's own id field.
     */
    public void setId(int id){
        this.id = id;
    }
    public void setTitle(String title){ this.title = title;}
    public void setFlag(String flag) { this.flag = flag;}
    public void setIcon(int icon) {this.icon = icon;}
}
