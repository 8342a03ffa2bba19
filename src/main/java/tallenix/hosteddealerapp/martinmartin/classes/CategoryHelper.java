/*
 * Result wrapper: bSuccess starts true, and sMessage explains a failure.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

import java.util.List;

/**
 * The categories returned by the service
 */
public class CategoryHelper {
	public boolean bSuccess = true;
	public String sMessage;
	public List<Category> lCategories;
}
