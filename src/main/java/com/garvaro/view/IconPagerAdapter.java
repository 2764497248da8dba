package com.garvaro.view;

/**
 * Lets a PageIndicator draw one icon per page; getCount mirrors the PagerAdapter method.
 */
public interface IconPagerAdapter {
    
    /**
     * Get icon representing the page at resource id. This icon can
     * be used by a PageIndicator to e.g. draw tab icons.
     * 
     * @param index The page position in the given PagerAdapter.
     * 
     * @return Resource id of the icon for this index.
     */
    int getIconResId(int index);
    
    //From PagerAdapter
    int getCount();    
}
