/*
 * Checks that OrderItem.parseFromXml reads each part of an order, that toXML writes it so a second
 * parse gives the same values, and that copyList keeps them. check() holds the expected values
 * shared by the parsed, reparsed and copied orders.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.prinenia.ListAdapters.OrderItem;

/** OrderItem's XML: what the orders file and the favourites file keep, and its parent-name checks. */
public class OrderItemXmlTest {
	/**
	 * One fields_value element, formatted with its id and value. All three lists use field_id 8,
	 * so only the enclosing client, shipping-address or order element tells the fields apart.
	 */
	static final String FIELD = "<fields_value><id>%s</id><field_id>8</field_id><type>\u0422\u0435\u043a\u0441\u0442</type><name>n</name><value>%s</value></fields_value>";

	@Test
	public void roundTripKeepsEveryPartAndOnlyDirectChildren() {
		// The escaped ampersands and less-than sign must come back unescaped. The discount nested
		// inside the order line must not be counted as an order discount.
		final String xml = "<orders><order><id>5</id><number>1005</number><comment>a &amp; b</comment><coupon/>"
				+ "<fulfillment-status>new</fulfillment-status><financial-status>paid</financial-status>"
				+ "<delivery-description>&lt;3 дней</delivery-description><referer>http://a.test/?x=1&amp;y=2</referer>"
				+ "<total-price>10.0</total-price><delivery-from-hour>9</delivery-from-hour><delivery-to-hour/>"
				+ "<client><id>7</id><name>C</name><phone>1</phone><email>c@x</email><fields-values>" + String.format(FIELD, 1, "client") + "</fields-values></client>"
				+ "<shipping-address><name>S</name><phone/><address>A</address><country>RU</country><fields-values>"
				+ String.format(FIELD, 2, "ship") + "</fields-values></shipping-address>"
				+ "<fields-values>" + String.format(FIELD, 3, "order") + "</fields-values>"
				+ "<discounts><discount><id>4</id><type-id>1</type-id><description>d</description><percent>5</percent><amount>0.5</amount></discount></discounts>"
				+ "<order-lines><order-line><id>9</id><variant-id>90</variant-id><product-id>900</product-id><title>t</title>"
				+ "<quantity>2</quantity><sale-price>5.0</sale-price><sku>s</sku><discount><id>99</id></discount></order-line></order-lines>"
				+ "</order></orders>";
		final List<OrderItem> parsed = new ArrayList<>(OrderItem.parseFromXml(xml));
		// An extra item made from a plain string is appended before writing, and the reparsed list
		// must still hold one order.
		parsed.add(new OrderItem("more"));
		check(parsed.get(0));
		final List<OrderItem> again = OrderItem.parseFromXml(OrderItem.toXML(parsed));
		assertEquals(1, again.size());
		check(again.get(0));
		check(OrderItem.copyList(again).get(0));
	}

	@Test
	public void anOrderWithoutClientOrAddressIsCopiedAndKept() {
		// An order with only an id and a number must survive copyList and toXML without a client
		// or shipping address.
		final List<OrderItem> copy = OrderItem.copyList(OrderItem.parseFromXml("<orders><order><id>6</id><number>1006</number></order></orders>"));
		assertEquals("1006", OrderItem.parseFromXml(OrderItem.toXML(copy)).get(0).number);
	}

	static void check(OrderItem o) {
		assertEquals("1005", o.number);
		assertEquals("a & b", o.comment);
		assertEquals("<3 дней", o.deliveryDescription);
		assertEquals("http://a.test/?x=1&y=2", o.referer);
		assertEquals("paid", o.financialStatus);
		// The from-hour of 9 with an empty to-hour gives a "from" string only.
		assertEquals("\u0441 9:00", o.getDeliveryString());
		// The name comes from the shipping address (S, not the client's C). The phone comes from
		// the client (1), because the shipping phone is empty, and the email also comes from the
		// client.
		assertEquals("S", o.getClientName());
		assertEquals("1", o.getPhone());
		assertEquals("c@x", o.client_Email());
		// The country code RU is shown as a country name in front of the address.
		assertEquals("\u0420\u043e\u0441\u0441\u0438\u044f A", o.getAddress());
		assertEquals(1, o.fieldList.size());
		assertEquals("order", o.fieldList.get(0).value);
		assertEquals("client", o.client_fieldList().get(0).value);
		assertEquals(1, o.shipAddr_fieldList().size());
		assertEquals("ship", o.shipAddr_fieldList().get(0).value);
		assertEquals(1, o.discountList.size());
		// The description is followed by the percent in parentheses.
		assertEquals("d(5%)", o.discountList.get(0).getDescriptionStr());
		assertEquals(1, o.productList.size());
		assertEquals("90", o.productList.get(0).variantId);
		assertEquals("2", o.productList.get(0).quantity);
	}
}
