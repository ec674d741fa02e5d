/*
 * Keeps one shared object that forwards game analytics to the TalkingData SDK and remembers the
 * player's account. setAccount registers the account with the SDK and stores the id, name and
 * type, and onResume replays them after the SDK's resume call. Per-account setters such as level
 * or age reach the SDK only once an account object exists. Currency, item, mission and custom
 * events go straight to the SDK's static calls.
 */
package com.belrinix.BloodyBomb.Efun;

import android.app.Activity;
import android.content.Context;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAAccount.AccountType;
import com.tendcloud.tenddata.TDGAAccount.Gender;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.Map;

public class TalkingData {
	/**
	 * Created lazily by getInstance, and every caller shares it.
	 */
	private static TalkingData s_instance = null;
	private TDGAAccount m_tdgaAccount;
	private String m_userId;
	private String m_account;
	private AccountType m_accountType;

	private TalkingData() {
		m_tdgaAccount = null;
		m_userId = null;
		m_account = null;
		m_accountType = AccountType.REGISTERED;
	}

	public static TalkingData getInstance() {
		if (s_instance == null) {
			s_instance = new TalkingData();
		}
		return s_instance;
	}

	public void init(Context context, String talkingDataId, String channelId) {
		TalkingDataGA.init(context, talkingDataId, channelId);
	}

	public void onResume(Activity page) {
		TalkingDataGA.onResume(page);
		
		// Each resume asks the SDK for the account again from the stored id, then reapplies the
		// name and type to that fresh object.
		if (m_userId != null) {
			m_tdgaAccount = TDGAAccount.setAccount(m_userId);
		}
		// Both setAccount overloads assign m_account together with m_userId.
		if (m_account != null) {
			m_tdgaAccount.setAccountName(m_account);
		}
		if (m_tdgaAccount != null) {
			m_tdgaAccount.setAccountType(m_accountType);
		}
	}

	public void onPause(Activity page) {
		TalkingDataGA.onPause(page);
	}

	/**
	 * Stores the ids and the REGISTERED type so onResume can replay them.
	 */
	public void setAccount(String userId, String account) {
		m_tdgaAccount = TDGAAccount.setAccount(userId);
		m_tdgaAccount.setAccountName(account);
		m_tdgaAccount.setAccountType(AccountType.REGISTERED);

		m_userId = userId;
		m_account = account;
		m_accountType = AccountType.REGISTERED;
	}

	/**
	 * Unlike the two-argument form, this stores the caller's type, so later resumes replay it
	 * instead of REGISTERED.
	 */
	public void setAccount(String userId, String account, AccountType type) {
		m_tdgaAccount = TDGAAccount.setAccount(userId);
		m_tdgaAccount.setAccountName(account);
		m_tdgaAccount.setAccountType(type);

		m_userId = userId;
		m_account = account;
		m_accountType = type;
	}

	/**
	 * Level, gender, age and server are ignored until an account object exists, and they are not
	 * stored for replay on resume.
	 */
	public void setLevel(int level) {
		if (m_tdgaAccount != null) {
			m_tdgaAccount.setLevel(level);
		}
	}

	public void setGender(Gender gender) {
		if (m_tdgaAccount != null) {
			m_tdgaAccount.setGender(gender);
		}
	}

	public void setAge(int age) {
		if (m_tdgaAccount != null) {
			m_tdgaAccount.setAge(age);
		}
	}

	public void setGameServer(String gameServer) {
		if (m_tdgaAccount != null) {
			m_tdgaAccount.setGameServer(gameServer);
		}
		
	}

	/**
	 * The remaining methods forward straight to the SDK's static calls and keep no state here.
	 */
	public void onReward(double virtualCurrencyAmount,
			String reason) {
		TDGAVirtualCurrency.onReward(virtualCurrencyAmount,
				reason);
	}

	public void onPurchase(String item, int itemNumber,
			double priceInVirtualCurrency) {
		TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
	}

	public void onUse(String item, int itemNumber) {
		TDGAItem.onUse(item, itemNumber);
	}

	public void onBegin(String missionId) {
		TDGAMission.onBegin(missionId);
	}

	public void onCompleted(String missionId) {
		TDGAMission.onCompleted(missionId);
	}

	public void onFailed(String missionId, String cause) {
		TDGAMission.onFailed(missionId, cause);
	}

	public void onEvent(String eventId, Map<String, Object> eventData) {
		TalkingDataGA.onEvent(eventId, eventData);
	}
}
