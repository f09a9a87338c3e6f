/*
 * Serializable data holder for one suggested line. It holds an integer id, a suggestion index
 * string, an address, bus and driving distances as doubles, and two string lists for segments and
 * details. Every field is public and can also be reached through plain getters and setters. These
 * read or replace the field directly, with no copying or checks.
 */
package com.autonavi.localsearch.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Lines implements Serializable {
	private static final long serialVersionUID = 2479462985975957813L;
	public int id;
	public String suggestIndex;
	public String lineAddress;
	public double busDistance;
	public double driveDistance;
	/**
	 * Both lists start empty, so a default-constructed object never has null lists. The full
	 * constructor and the setters store whatever reference they are given, null included, and
	 * share that list with the caller.
	 */
	public ArrayList<String> lineSuggestSegment = new ArrayList<String>();
	public ArrayList<String> lineSuggestDetail = new ArrayList<String>();

	public Lines(int id, String suggestIndex, String lineAddress,
			double busDistance, double driveDistance,
			ArrayList<String> lineSuggestSegment,
			ArrayList<String> lineSuggestDetail) {
		super();
		this.id = id;
		this.suggestIndex = suggestIndex;
		this.lineAddress = lineAddress;
		this.busDistance = busDistance;
		this.driveDistance = driveDistance;
		this.lineSuggestSegment = lineSuggestSegment;
		this.lineSuggestDetail = lineSuggestDetail;
	}

	/**
	 * The no-argument constructor leaves id at 0, the strings null and both distances 0.0, so
	 * callers can fill the fields one at a time afterwards.
	 */
	public Lines() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSuggestIndex() {
		return suggestIndex;
	}

	public void setSuggestIndex(String suggestIndex) {
		this.suggestIndex = suggestIndex;
	}

	public String getLineAddress() {
		return lineAddress;
	}

	public void setLineAddress(String lineAddress) {
		this.lineAddress = lineAddress;
	}

	public double getBusDistance() {
		return busDistance;
	}

	public void setBusDistance(double dis) {
		this.busDistance = dis;
	}

	public double getDriveDistance() {
		return driveDistance;
	}

	public void setDriveDistance(double dis) {
		this.driveDistance = dis;
	}

	public ArrayList<String> getLineSuggestSegment() {
		return lineSuggestSegment;
	}

	public void setLineSuggestSegment(ArrayList<String> lineSuggestSegment) {
		this.lineSuggestSegment = lineSuggestSegment;
	}

	public ArrayList<String> getLineSuggestDetail() {
		return lineSuggestDetail;
	}

	public void setLineSuggestDetail(ArrayList<String> lineSuggestDetail) {
		this.lineSuggestDetail = lineSuggestDetail;
	}
}
