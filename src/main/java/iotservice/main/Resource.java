package iotservice.main;

/**
 * Where the desktop's files are: resFold is "<work home>/res/" (set by IOTService.main).
 */
public class Resource {
	public static String resFold = "res/";
}
