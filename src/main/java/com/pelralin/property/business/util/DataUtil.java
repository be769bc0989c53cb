package com.pelralin.property.business.util;

import cn.dralatia.sdk.transaction.Transaction;

public class DataUtil {
	
	public static void fidGas(Transaction tx, Long gasPrice, Long gasLimit) {

		// fall back to the default gas price when none is given
		if (null == gasPrice || gasPrice == 0) {

			gasPrice = 1001l;
		}

		// Negative values skip the setter, so the transaction keeps its existing price.
		if (null != gasPrice && gasPrice > 0) {
			tx.setGasPrice(gasPrice);
		}
	

		// fall back to the default gas limit when none is given
		if (null == gasLimit || gasLimit == 0) {

			gasLimit = 1000000000l;
		}

		// The same applies to a negative limit.
		if (null != gasLimit && gasLimit > 0) {
			tx.setGasLimit(gasLimit);
		}
		
	}
	
	
}
