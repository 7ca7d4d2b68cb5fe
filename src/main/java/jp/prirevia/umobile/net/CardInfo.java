/*
 * Mutable holder for the card details delivered by the card info request: a limit, a name and a
 * card number, all kept as strings.
 */
package jp.prirevia.umobile.net;

public class CardInfo {
	public CardInfo(String card_limit, String covenanter_name,
			String card_number) {
		super();
		this.card_limit = card_limit;
		this.covenanter_name = covenanter_name;
		this.card_number = card_number;
	}

	public void setLimit(String card_limit) {
		this.card_limit = card_limit;
	}
	public String getLimit() {
		return card_limit;
	}

	public void setName(String covenanter_name) {
		this.covenanter_name = covenanter_name;
	}
	public String getName() {
		return covenanter_name;
	}

	public void  setNum(String card_number) {
		this.card_number = card_number;
	}
	public String getNum() {
		return card_number;
	}

	private String card_limit;
	private String covenanter_name;
	private String card_number;
}
