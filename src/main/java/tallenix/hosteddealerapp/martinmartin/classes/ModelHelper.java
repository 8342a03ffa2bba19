/*
 * Result wrapper for a model list; bSuccess starts true until a failure.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

import java.util.List;

/**
 * The models returned by the service
 */
public class ModelHelper {
	public boolean bSuccess = true;
	public String sMessage;
	public List<Model> lModels;
}
