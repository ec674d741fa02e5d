// Stand-in for TalkingData's TDGAAccount: keeps the current account and the fields set on it.
package com.tendcloud.tenddata;

public class TDGAAccount {
	public enum AccountType { REGISTERED, TYPE1 }

	public enum Gender { MALE, FEMALE, UNKNOW }

	public static TDGAAccount current;

	public final String accountId;
	public String accountName;
	public AccountType accountType;
	public int level;
	public Gender gender;
	public int age;
	public String gameServer;

	private TDGAAccount(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Only stores the account in current; the real SDK reports it to TalkingData.
	 */
	public static TDGAAccount setAccount(String accountId) {
		current = new TDGAAccount(accountId);
		return current;
	}

	public void setAccountName(String name) {
		accountName = name;
	}

	public void setAccountType(AccountType type) {
		accountType = type;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setGameServer(String gameServer) {
		this.gameServer = gameServer;
	}
}
