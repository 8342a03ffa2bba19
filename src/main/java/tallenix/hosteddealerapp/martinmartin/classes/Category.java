/*
 * A node of the category tree; the callers shown follow SubCategories only when HasChildren is
 * true.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

import java.util.List;

/**
 * A category of the industry, with its sub-categories
 */
public class Category {
	public int CategoryID;
	public String CategoryName;
	public boolean HasChildren;
	public String IndustryName;
	public List<Category> SubCategories;
}
