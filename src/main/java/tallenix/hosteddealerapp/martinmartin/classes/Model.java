/*
 * A name with its count; series rows such as "KX Series" set IsModelGroup.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

/**
 * A model, or a model group, and its number of listings
 */
public class Model {
	public String ModelName;
	public boolean IsModelGroup;
	public int Count;
}
