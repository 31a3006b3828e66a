/*
 * Orders PhoneContact entries by a rank the comparison writes into each contact's temp field. A
 * registered contact without the weiliao flag ranks -4, a flagged contact ranks -3, and any other
 * contact keeps its current temp. Both temps are reset to 2 afterwards.
 */
package com.calvotec.android.util;

import com.calvotec.android.domain.PhoneContact;

import java.util.Comparator;

public class PhoneContactSort  implements Comparator {
	public int compare(Object arg0, Object arg1) {
		PhoneContact content1 = (PhoneContact)arg0;
		PhoneContact content2 = (PhoneContact)arg1;
		
		int flag = 0;	
		
		if( content1.isIshaveReg() && !content1.isWeiliaoContact() ){
			content1.setTemp(-4);
		}
		if( content2.isIshaveReg() && !content2.isWeiliaoContact() ){
			content2.setTemp(-4);
		}
		
		if( content1.isWeiliaoContact() ){
			content1.setTemp(-3);
		}
		if( content2.isWeiliaoContact() ){
			content2.setTemp(-3);
		}
		
		/* 是微聊联系人的都设置为-3 */
		if( content1.isIshaveReg() && content1.isWeiliaoContact() ){
			content1.setTemp(-3);
		}
		if( content2.isIshaveReg() && content2.isWeiliaoContact() ){
			content2.setTemp(-3);
		}
		
		// Example: a registered unflagged contact (-4) against a flagged one (-3) returns -1, so
		// the first sorts ahead.
		int comp1 = content1.getTemp();
		int comp2 = content2.getTemp();		
		
		if( comp1 == comp2 ){
			flag = 0;            //相同 
			content1.setTemp(2);
			content2.setTemp(2);
		}else if( comp1 > comp2 ){
			flag = 1;            //大于
			content1.setTemp(2);
			content2.setTemp(2);
		}else{
			flag = -1;           //小于 
			content1.setTemp(2);
			content2.setTemp(2);
		}
		return flag;
	}	
}
