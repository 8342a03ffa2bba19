/*
 * Result wrapper for a manufacturer list; bSuccess starts true, and sMessage explains a failure.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

import java.util.List;

/**
 * The manufacturers returned by the service
 */
public class ManufacturerHelper {
	public boolean bSuccess = true;
	public String sMessage;
	public List<Manufacturer> lManufacturers;
}
