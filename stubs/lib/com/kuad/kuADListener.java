// Stand-in for the KuAd banner SDK (com.kuad), which no registry serves: banner arrival callbacks.
package com.kuad;

public interface kuADListener {
	void onRecevie(String msg);

	void onFailedRecevie(String msg);
}
