/*
 * Plain holder for one plugin's name, description, version, package, class and pickup action, plus
 * a selected flag that the checkbox list flips.
 */
package pl.tormedor.rpicamviewer2;

public class PluginDef {

	String name;   // name of application
	String desc;   // description
	String version;
	/**
	 * actions and categories are not set by the constructor, so they stay null until their setters
	 * run.
	 */
	String actions;
	String categories;
	String packageName;
	String className;
	String pickupAction;
	boolean selected = false;

	public PluginDef(String Name, String Desc, String Version, String PackageName, String ClassName, String PickupAction, boolean Selected ) {
		super();
		desc = Desc;
		name = Name;
		version = Version;
		selected = Selected;
		packageName = PackageName;
		className = ClassName;
		pickupAction = PickupAction;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getVersion() {
		return version;
	}
	public String getDesc() {
		return desc;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}
}
