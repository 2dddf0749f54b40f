package common;

import java.util.ArrayList;

/**
 * The enabled firmware of one module type: the application version and the other files (Web,
 * Guart), each with its version and download URL. An other file's sub type is its firmware id.
 */
public class ModuleVer {
	public String moduleType;
	public String appVer;
	public String appUrl;
	public ArrayList<String[]> otherVerList=new ArrayList<String[]>();

	private static final int TYPE=0;
	private static final int SUBTYPE=1;
	private static final int VER=2;
	private static final int URL=3;

	public ModuleVer(String moduleType){
		this.moduleType=moduleType;
	}

	public void putAppVer(int id,String ver,String url){
		appVer=ver;
		appUrl=url;
	}

	public void addOtherVer(int id,String type,String ver,String url){
		otherVerList.add(new String[]{type,String.valueOf(id),ver,url});
	}

	public String getOtherType(int i){
		return otherVerList.get(i)[TYPE];
	}

	public String getOtherSubType(int i){
		return otherVerList.get(i)[SUBTYPE];
	}

	public String getOtherVer(int i){
		return otherVerList.get(i)[VER];
	}

	/**
	 * "APP" gives the application's URL; another type gives the first file of that type whose sub
	 * type matches (any, when subType is blank). "" when there is none.
	 */
	public String getUrl(String fileType,String subType){
		if("APP".equalsIgnoreCase(fileType))
			return appUrl==null?"":appUrl;
		for(String[] other:otherVerList){
			if(other[TYPE].equalsIgnoreCase(fileType)&&(subType==null||subType.isEmpty()||subType.equals(other[SUBTYPE])))
				return other[URL];
		}
		return "";
	}
}
