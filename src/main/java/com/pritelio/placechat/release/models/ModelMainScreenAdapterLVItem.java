/*
 * Models one row of four slots, each starting as a Dummy placeholder that add replaces in order.
 * The row also has a background colour chosen by odd or even block, and an optional distance that
 * starts at -1.
 */
package com.pritelio.placechat.release.models;

import java.util.ArrayList;

public class ModelMainScreenAdapterLVItem {
	public static abstract class MainScreenItem{}
	public static class Dummy extends MainScreenItem{}
	public static class InviteWrapper extends MainScreenItem{}
	/**
	 * Index of the slot most recently filled by add, or -1 before the first add; getItemFull and
	 * getItemEmpty test it against 3 and -1.
	 */
	private int lastElementPos;
	public String color;
	
	private static final String COLOR_OF_ROW_ODD = "#FFFFFF";
	private static final String COLOR_OF_ROW_EVEN = "#F7F7F7";
	
	public ArrayList<MainScreenItem> items = new ArrayList<>();
	private int distance;
	
	public boolean getItemFull() {
		if(lastElementPos == 3)
			return true;
		return false;
	}
	
	public boolean getItemEmpty() {
		if(lastElementPos == -1)
			return true;
		return false;
	}
	
	/**
	 * Removes the first Dummy and inserts the item at its index, so the list stays at four
	 * entries. The first add fills slot 0, and the fourth fills slot 3, which makes getItemFull
	 * true.
	 */
	public void add(MainScreenItem item) {
		int pos = 0;
		for (int i = 0; i < items.size(); i++) {
			MainScreenItem itemCol = items.get(i);
			if(itemCol instanceof Dummy) {
				items.remove(i);
				pos = i;
				break;
			}
			
		}
		lastElementPos = pos;
		items.add(pos, item);
	}
	
	public ModelMainScreenAdapterLVItem(boolean isBlockOdd) {
		lastElementPos = -1;
		distance = -1;
		if (isBlockOdd){
			color = ModelMainScreenAdapterLVItem.COLOR_OF_ROW_ODD;
		}
		else color = ModelMainScreenAdapterLVItem.COLOR_OF_ROW_EVEN;
		
		for (int i = 0; i < 4; i++) {
			items.add(new Dummy());
		}
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public int getDistance() {
		return distance;
	}
	

}
