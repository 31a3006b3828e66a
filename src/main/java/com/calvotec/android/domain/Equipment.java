/*
 * Holds a device description as three public fields (a model string, an int type code and a
 * version string) with plain accessors and no checks.
 */
package com.calvotec.android.domain;

public class Equipment {
	
	public String equipment_model;
	public int equipment_type;
	public String version;
	public String getEquipment_model() {
		return equipment_model;
	}
	public void setEquipment_model(String equipment_model) {
		this.equipment_model = equipment_model;
	}
	public int getEquipment_type() {
		return equipment_type;
	}
	public void setEquipment_type(int equipment_type) {
		this.equipment_type = equipment_type;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	

}
