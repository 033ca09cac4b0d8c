/*
 * Turns order data between XML text and Java objects, and formats that data for display.
 * parseFromXml builds one OrderItem per "order" element. Each OrderItem reads its own scalar tags
 * and then builds the nested client, shipping address, discount, line and field objects from their
 * own elements. toXML writes the same tag layout back, so output can be parsed again. The copy
 * constructor and copyList make copies that drop the placeholder entries made by the String
 * constructor. The static status, date, colour and resource helpers map raw status codes and
 * timestamps to display values and Android resource ids.
 */
package ru.prinenia.ListAdapters;

import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.prinenia.Basket.BasketFieldDiscount;
import ru.prinenia.Basket.BasketFields;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.Util;
import ru.prinenia.Tools.XML;

final public class OrderItem implements Target
{
	/**
	 * Id that marks a placeholder order made by the String constructor. isMoreItem compares
	 * against it, and both the serializer and copyList skip entries that carry it.
	 */
	private static final String MORE_ITEM = "more item";

	public final String  id;
	public       String  number;
	public final String  comment;
	public final String  coupon;
	public final String  fulfillmentStatus;
	public       String  financialStatus;
	public       String  deliveryTitle;
	public       String  deliveryDescription;
	public       String  deliveryVariantId;
	public       String  totalPrice;
	public       String  createdAt;
	public       String  updatedAt;
	public       String  deliveryDate;
	public       String  deliveryFromHour;
	public       String  deliveryToHour;
	public       String  deliveryPrice;
	public       String  paymentDescription;
	public       String  paymentTitle;
	public       String  paymentGatewayId;
	public       String  referer;
	public       String  firstReferer;
	public       boolean favorite;
	/**
	 * These stay null when the order element has no matching child. The accessors and getters
	 * below dereference them without a check, so they may only be called on orders that carried
	 * both a client and a shipping-address element.
	 */
	private OrderClientItem         client;
	private ShippingAddress         shipAddr;
	public  ArrayList<DiscountItem> discountList;
	public  ArrayList<OrderProduct> productList;
	public  ArrayList<FieldItem>    fieldList;
	public  BasketFields basketFields;
	
	/**
	 * Expects an Element; the cast throws ClassCastException for any other node type. Each scalar
	 * field comes from the child tag with the matching hyphenated name, read through XML.getValue.
	 */
	public OrderItem(Node node)
	{
		Element order_elem = (Element) node;
		
		id = XML.getValue(order_elem, "id");
		number = XML.getValue(order_elem, "number");
		comment = XML.getValue(order_elem, "comment");
		coupon = XML.getValue(order_elem, "coupon");
		fulfillmentStatus = XML.getValue(order_elem, "fulfillment-status");
		financialStatus = XML.getValue(order_elem, "financial-status");
		deliveryTitle = XML.getValue(order_elem, "delivery-title");
		deliveryDescription = XML.getValue(order_elem, "delivery-description");
		deliveryVariantId = XML.getValue(order_elem, "delivery-variant-id");
		totalPrice = XML.getValue(order_elem, "total-price");
		createdAt = XML.getValue(order_elem, "created-at");
		updatedAt = XML.getValue(order_elem, "updated-at");
		deliveryDate = XML.getValue(order_elem, "delivery-date");
		deliveryFromHour = XML.getValue(order_elem, "delivery-from-hour");
		deliveryToHour = XML.getValue(order_elem, "delivery-to-hour");
		deliveryPrice = XML.getValue(order_elem, "delivery-price");
		paymentDescription = XML.getValue(order_elem, "payment-description");
		paymentTitle = XML.getValue(order_elem, "payment-title");
		paymentGatewayId = XML.getValue(order_elem, "payment-gateway-id");
		referer = XML.getValue(order_elem, "referer");
		firstReferer = XML.getValue(order_elem, "first-referer");
		
		// getElementsByTagName searches all descendants, not just direct children, so the first
		// "client" element in document order is taken and any later ones are ignored.
		NodeList node_list = order_elem.getElementsByTagName("client");
		if (node_list.getLength() > 0)
		{
			client = new OrderClientItem(node_list.item(0));
		}
		
		node_list = order_elem.getElementsByTagName("shipping-address");
		if (node_list.getLength() > 0)
		{
			shipAddr = new ShippingAddress(node_list.item(0));
		}
		
		discountList = new ArrayList<DiscountItem>();
		node_list = order_elem.getElementsByTagName("discount");
		for (int i = 0; i < node_list.getLength(); i++)
		{
			// Only discounts whose direct parent is a "discounts" wrapper are kept. That is
			// exactly the nesting the serializer writes, so a written order reads back with the
			// same discounts.
			if (node_list.item(i).getParentNode().getNodeName().equals("discounts"))
			{
				discountList.add(new DiscountItem(node_list.item(i)));
			}
		}
		
		productList = new ArrayList<OrderProduct>();
		// There is no parent check here, so every "order-line" element at any depth under this
		// order becomes a product.
		node_list = order_elem.getElementsByTagName("order-line");
		for (int i = 0; i < node_list.getLength(); i++)
		{
			productList.add(new OrderProduct(node_list.item(i)));
		}
		
		fieldList = new ArrayList<FieldItem>();
		node_list = order_elem.getElementsByTagName("fields-values");
		for (int i = 0; i < node_list.getLength(); i++)
		{
			// The client and the shipping address each carry their own fields-values block, and
			// those blocks are also descendants of the order. Requiring the parent to be "order"
			// keeps their fields out of the order's own list.
			if (node_list.item(i).getParentNode().getNodeName().equals("order"))
			{
				fieldList.addAll(FieldItem.parseList(node_list.item(i)));
			}
		}
	}
	
	/**
	 * Gives the copy its own client, address, field and discount objects, so changing those in the
	 * copy leaves the source alone. Scalar fields share String references, which cannot be changed
	 * in place.
	 */
	public OrderItem(@NonNull OrderItem srcOrder)
	{
		id = srcOrder.id;
		number = srcOrder.number;
		comment = srcOrder.comment;
		coupon = srcOrder.coupon;
		fulfillmentStatus = srcOrder.fulfillmentStatus;
		financialStatus = srcOrder.financialStatus;
		deliveryTitle = srcOrder.deliveryTitle;
		deliveryDescription = srcOrder.deliveryDescription;
		deliveryVariantId = srcOrder.deliveryVariantId;
		totalPrice = srcOrder.totalPrice;
		createdAt = srcOrder.createdAt;
		updatedAt = srcOrder.updatedAt;
		deliveryDate = srcOrder.deliveryDate;
		deliveryFromHour = srcOrder.deliveryFromHour;
		deliveryToHour = srcOrder.deliveryToHour;
		deliveryPrice = srcOrder.deliveryPrice;
		paymentDescription = srcOrder.paymentDescription;
		paymentTitle = srcOrder.paymentTitle;
		paymentGatewayId = srcOrder.paymentGatewayId;
		referer = srcOrder.referer;
		firstReferer = srcOrder.firstReferer;
		// An order read without a client or a shipping address is copied without it too.
		client = srcOrder.client == null ? null : new OrderClientItem(srcOrder.client);
		shipAddr = srcOrder.shipAddr == null ? null : new ShippingAddress(srcOrder.shipAddr);
		fieldList = FieldItem.copyList(srcOrder.fieldList);
		discountList = DiscountItem.copyList(srcOrder.discountList);
		productList = OrderProduct.copyList(srcOrder.productList);
	}
	
	/**
	 * Builds the placeholder entry: id is MORE_ITEM and number carries the supplied text. The
	 * final fields are assigned because Java requires it; every other field keeps its default
	 * null.
	 */
	public OrderItem(String moreText)
	{
		id = MORE_ITEM;
		number = moreText;
		comment = null;
		coupon = null;
		fulfillmentStatus = null;
	}
	
	
	public final boolean isMoreItem()
	{
		return MORE_ITEM.equals(id);
	}
	
	/**
	 * Needs a non-null client; see the note on the client field.
	 */
	public final String client_Email()
	{
		return client.email;
	}
	
	public final ArrayList<FieldItem> client_fieldList()
	{
		return client.fieldList;
	}
	
	/**
	 * Joins the hour fields into a window, appending ":00" to each. For example, from "9" and to
	 * "18" gives "с 9:00 до 18:00", only to "18" gives "до 18:00" with no leading space, and both
	 * empty gives "". Both fields must be non-null because isEmpty is called on them.
	 */
	public final String getDeliveryString()
	{
		String res = "";
		if (!deliveryFromHour.isEmpty())
		{
			res = res + "с " + deliveryFromHour + ":00";
		}
		if (!deliveryToHour.isEmpty())
		{
			if (!res.isEmpty())
			{
				res = res + " ";
			}
			res = res + "до " + deliveryToHour + ":00";
		}
		return res;
	}
	
	/**
	 * For the placeholder entry, number holds the text given to the String constructor, so that
	 * text shows after the prefix.
	 */
	public final String getNumberStr()
	{
		return String.format("Заказ %s", number);
	}
	
	public final String shipAddr_address()
	{
		return shipAddr.address;
	}
	
	public final String shipAddr_country()
	{
		return shipAddr.country;
	}
	
	public final String shipAddr_state()
	{
		return shipAddr.state;
	}
	
	public final String shipAddr_city()
	{
		return shipAddr.city;
	}
	
	public final String shipAddr_zip()
	{
		return shipAddr.zip;
	}
	
	public final String shipAddr_phone()
	{
		return shipAddr.phone;
	}
	
	public final String shipAddr_name()
	{
		return shipAddr.name;
	}
	
	public final String shipAddr_surname()
	{
		return shipAddr.surname;
	}
	
	public final String shipAddr_middlename()
	{
		return shipAddr.middlename;
	}
	
	public final ArrayList<FieldItem> shipAddr_fieldList()
	{
		return shipAddr.fieldList;
	}
	
	private static String escapeXML(String src)
	{
		// "&" must be replaced first. Otherwise the "&" inside "&lt;" and "&gt;" would be escaped
		// again. Example: "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, which is
		// fine because values only go into element text.
		return src.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Returns "" for a null entry or the placeholder, so a list containing either still serializes
	 * as if those entries were absent.
	 */
	private static String toXML(@Nullable OrderItem order)
	{
		return order == null || order.isMoreItem() ? "" : order.toXML();
	}
	
	/**
	 * Writes tags in the same names and nesting that the Node constructor reads. Every string
	 * field ends up in the output, including ones that the escape calls do not cover.
	 * StringBuilder keeps the many appends from creating intermediate strings.
	 */
	private String toXML()
	{
		StringBuilder res = new StringBuilder("<order>");
		
		res.append("<id>").append(this.id).append("</id>");
		res.append("<number>").append(this.number).append("</number>");
		res.append("<comment>").append(escapeXML(this.comment)).append("</comment>");
		res.append("<coupon>").append(escapeXML(this.coupon)).append("</coupon>");
		res.append("<fulfillment-status>").append(this.fulfillmentStatus).append("</fulfillment-status>");
		res.append("<financial-status>").append(this.financialStatus).append("</financial-status>");
		res.append("<delivery-title>").append(escapeXML(this.deliveryTitle)).append("</delivery-title>");
		res.append("<delivery-description>").append(escapeXML(this.deliveryDescription)).append("</delivery-description>");
		res.append("<delivery-variant-id>").append(this.deliveryVariantId).append("</delivery-variant-id>");
		res.append("<total-price>").append(this.totalPrice).append("</total-price>");
		res.append("<created-at>").append(this.createdAt).append("</created-at>");
		res.append("<updated-at>").append(this.updatedAt).append("</updated-at>");
		res.append("<delivery-date>").append(this.deliveryDate).append("</delivery-date>");
		res.append("<delivery-from-hour>").append(this.deliveryFromHour).append("</delivery-from-hour>");
		res.append("<delivery-to-hour>").append(this.deliveryToHour).append("</delivery-to-hour>");
		res.append("<delivery-price>").append(this.deliveryPrice).append("</delivery-price>");
		res.append("<payment-description>").append(escapeXML(this.paymentDescription)).append("</payment-description>");
		res.append("<payment-title>").append(escapeXML(this.paymentTitle)).append("</payment-title>");
		res.append("<payment-gateway-id>").append(this.paymentGatewayId).append("</payment-gateway-id>");
		res.append("<referer>").append(escapeXML(this.referer)).append("</referer>");
		res.append("<first-referer>").append(escapeXML(this.firstReferer)).append("</first-referer>");
		// The client and address blocks are left out when null, and on reparse the Node
		// constructor then leaves those fields null as well.
		res.append(OrderClientItem .toXML(client));
		res.append(ShippingAddress  .toXML(shipAddr));
		
		// The fields-values block is written directly under "order" so that the parent check in
		// the Node constructor accepts it when the XML is read back.
		res.append("<fields-values>");
		for (FieldItem field : fieldList)
		{
			res.append(FieldItem.toXML(field));
		}
		res.append("</fields-values>");
		
		// The discounts wrapper matches the "discounts" parent check used when parsing.
		res.append("<discounts>");
		for (DiscountItem discount : discountList)
		{
			res.append(DiscountItem.toXML(discount));
		}
		res.append("</discounts>");
		
		res.append("<order-lines>");
		for (OrderProduct prod : productList)
		{
			res.append(OrderProduct.toXML(prod));
		}
		res.append("</order-lines>");
		
		res.append("</order>\n");
		
		return res.toString();
	}
	
	/**
	 * A null list gives "" with no XML declaration at all. An empty list gives the declaration
	 * plus an empty orders element. Each order adds its own trailing newline through the private
	 * toXML.
	 */
	public static String toXML(@Nullable List<OrderItem> orders)
	{
		if (orders == null) return "";

		String res = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><orders>";
		for (OrderItem order : orders)
		{
			res += toXML(order);
		}
		res += "</orders>";

		return res;
	}
	
	/**
	 * Empty input, or a null Document from XML.fromString, yields an empty list rather than null.
	 * Otherwise every "order" element at any depth becomes an entry, in document order.
	 */
	@NonNull
	public static ArrayList<OrderItem> parseFromXml(@NonNull String xml_string)
	{
		ArrayList<OrderItem> orderList = new ArrayList<OrderItem>();
		if (!xml_string.equals(""))
		{
			Document xmlDoc = XML.fromString(xml_string);
			if (xmlDoc != null)
			{
				NodeList node_list = xmlDoc.getElementsByTagName("order");	
				for (int i = 0; i < node_list.getLength(); i++)
				{
					orderList.add(new OrderItem(node_list.item(i)));
				}
			}
		}
		return orderList;
	}
	
	/**
	 * Skips placeholder entries and copies the rest through the copy constructor. Null input gives
	 * an empty list. Every element must be non-null, since isMoreItem is called on each one.
	 */
	@NonNull
	public static List<OrderItem> copyList(@Nullable List<OrderItem> srcOrders)
	{
		List<OrderItem> list = new ArrayList<>();
		if (srcOrders != null)
		{
			for (OrderItem srcOrder : srcOrders)
			{
				if (!srcOrder.isMoreItem())
				{
					list.add(new OrderItem(srcOrder));
				}
			}
		}
		return list;
	}

	/**
	 * Uses the shipping-address phone when it is non-empty and falls back to the client phone
	 * otherwise. shipAddr must be set; client is touched only on the fallback path.
	 */
	public final String getPhone()
	{
		if (!shipAddr.phone.isEmpty())
		{
			return shipAddr.phone;
		}
		else
		{
			return client.phone;
		}
	}

	/**
	 * Same preference as getPhone: the shipping-address name wins, and the client name is used
	 * only when that name is empty.
	 */
	public final String getClientName()
	{
		if (!shipAddr_name().isEmpty())
		{
			return shipAddr_name();
		}
		else
		{
			return client.name;
		}
	}


	/**
	 * A non-empty full delivery address is returned as is. Otherwise country, city and street are
	 * joined with single spaces, and empty parts are skipped. Example: country "RU", city "Kazan",
	 * address "" gives "Россия Kazan".
	 */
	public final String getAddress()
	{
		String address = "";
		if (!shipAddr.fullDeliveryAddress.equals(""))
		{
			address = shipAddr.fullDeliveryAddress;
		}
		else
		{
			if (!shipAddr.country.equals(""))
			{
				// Only the exact code "RU" is swapped for a name; any other country value is
				// appended unchanged.
				if (shipAddr.country.equals("RU"))
				{
					address = address + "Россия";
				}
				else
				{
					address = address + shipAddr.country;
				}
			}
			if (!shipAddr.city.equals(""))
			{
				// The separator is added only after a non-empty prefix, so the result never starts
				// with a space.
				if (!address.equals(""))
				{
					address = address + " ";
				}
				address = address + shipAddr.city;
			}
			if (!shipAddr.address.equals(""))
			{
				if (!address.equals(""))
				{
					address = address + " ";
				}
				address = address + shipAddr.address;
			}
		}
		return address;
	}

	/**
	 * Client data taken from an order's "client" element, with its fields fixed after
	 * construction. Only the enclosing order builds, copies and serializes it.
	 */
	private static final class OrderClientItem
	{
		private final String id;
		private final String name;
		private final String phone;
		private final String email;
		private final ArrayList<FieldItem> fieldList;


		private OrderClientItem(@NonNull Node node)
		{
			Element elem = (Element) node;
			id = XML.getValue(elem, "id");
			name = XML.getValue(elem, "name");
			phone = XML.getValue(elem, "phone");
			email = XML.getValue(elem, "email");
			fieldList = new ArrayList<>();
			NodeList node_list = elem.getElementsByTagName("fields-values");
			for(int i = 0; i < node_list.getLength(); i++)
			{
				// Keeps only the fields-values blocks that sit directly under "client", matching
				// how toXML writes them.
				if (node_list.item(i).getParentNode().getNodeName().equals("client"))
				{
					fieldList.addAll(FieldItem.parseList(node_list.item(i)));
				}
			}
		}

		private OrderClientItem(@NonNull OrderClientItem srcClient)
		{
			id = srcClient.id;
			name = srcClient.name;
			phone = srcClient.phone;
			email = srcClient.email;
			fieldList = FieldItem.copyList(srcClient.fieldList);
		}

		/**
		 * Null gives "", so an order without a client writes no client block. The id is written
		 * without escaping, while the text fields pass through escapeXML.
		 */
		private static String toXML(@Nullable OrderClientItem srcClient)
		{
			if (srcClient == null) return "";

			String res = "<client>";
			res += "<id>" + srcClient.id + "</id>";
			res += "<name>" + escapeXML(srcClient.name) + "</name>";
			res += "<phone>" + escapeXML(srcClient.phone) + "</phone>";
			res += "<email>" + escapeXML(srcClient.email) + "</email>";

			res += "<fields-values>";
			for(FieldItem field : srcClient.fieldList)
			{
				res += FieldItem.toXML(field);
			}
			res += "</fields-values>";
			res += "</client>";
			return res;
		}
	}

	/**
	 * Shipping data read from a "shipping-address" element; fullDeliveryAddress is the preferred
	 * source in getAddress.
	 */
	private static final class ShippingAddress
	{
		private final String name;
		private final String surname;
		private final String middlename;
		private final String state;
		private final String city;
		private final String zip;
		private final String address;
		private final String country;
		private final String phone;
		private final String fullDeliveryAddress;

		private final ArrayList<FieldItem> fieldList;

		private ShippingAddress(@NonNull Node node)
		{
			Element elem = (Element) node;
			name = XML.getValue(elem, "name");
			surname = XML.getValue(elem, "surname");
			middlename = XML.getValue(elem, "middlename");
			state = XML.getValue(elem, "state");
			city = XML.getValue(elem, "city");
			zip = XML.getValue(elem, "zip");
			address = XML.getValue(elem, "address");
			country = XML.getValue(elem, "country");
			phone = XML.getValue(elem, "phone");
			fullDeliveryAddress = XML.getValue(elem, "full-delivery-address");
			fieldList = new ArrayList<FieldItem>();
			NodeList node_list = elem.getElementsByTagName("fields-values");
			for (int i = 0; i < node_list.getLength(); i++)
			{
				// Restricts the fields to the ones placed directly under this address element.
				if (node_list.item(i).getParentNode().getNodeName().equals("shipping-address"))
				{
					fieldList.addAll(FieldItem.parseList(node_list.item(i)));
				}
			}
		}

		private ShippingAddress(@NonNull ShippingAddress srcAddr)
		{
			name = srcAddr.name;
			surname = srcAddr.surname;
			middlename = srcAddr.middlename;
			state = srcAddr.state;
			city = srcAddr.city;
			zip = srcAddr.zip;
			address = srcAddr.address;
			country = srcAddr.country;
			phone = srcAddr.phone;
			fullDeliveryAddress = srcAddr.fullDeliveryAddress;
			fieldList = FieldItem.copyList(srcAddr.fieldList);
		}

		/**
		 * Null gives "". Every text field is escaped, and the fields-values block sits directly
		 * under the address so it reparses into this object's list.
		 */
		private static String toXML(@Nullable ShippingAddress shipAddr)
		{
			if (shipAddr == null) return "";

			String res = "<shipping-address>";
			res += "<name>" + escapeXML(shipAddr.name) + "</name>";
			res += "<surname>" + escapeXML(shipAddr.surname) + "</surname>";
			res += "<middlename>" + escapeXML(shipAddr.middlename) + "</middlename>";
			res += "<state>" + escapeXML(shipAddr.state) + "</state>";
			res += "<city>" + escapeXML(shipAddr.city) + "</city>";
			res += "<zip>" + escapeXML(shipAddr.zip) + "</zip>";
			res += "<address>" + escapeXML(shipAddr.address) + "</address>";
			res += "<country>" + escapeXML(shipAddr.country) + "</country>";
			res += "<phone>" + escapeXML(shipAddr.phone) + "</phone>";
			res += "<full-delivery-address>" + escapeXML(shipAddr.fullDeliveryAddress) + "</full-delivery-address>";
			res += "<fields-values>";
			for (FieldItem field : shipAddr.fieldList)
			{
				res += FieldItem.toXML(field);
			}
			res += "</fields-values>";
			res += "</shipping-address>";
			return res;
		}

	}

	/**
	 * One custom field value. It is mutable and public, so callers can edit values before the
	 * order is serialized again.
	 */
	public static class FieldItem
	{
		public String id;
		public String field_id;
		public String type;
		public String name;
		public String value;


		public FieldItem(@NonNull Node node)
		{
			Element elem = (Element) node;
			id = XML.getValue(elem, "id");
			field_id = XML.getValue(elem, "field_id");
			type = XML.getValue(elem, "type");
			name = XML.getValue(elem, "name");
			this.value = XML.getValue(elem, "value");
		}

		/**
		 * Collects "fields_value" elements (with an underscore) at any depth under the given node.
		 * Only the four listed type names are kept; any other type is dropped here and so also
		 * vanishes from later XML output. type must be non-null for the equals calls.
		 */
		@NonNull
		public static ArrayList<FieldItem> parseList(@NonNull Node node)
		{
			ArrayList<FieldItem> fieldList = new ArrayList<>();
			NodeList node_list = ((Element) node).getElementsByTagName("fields_value");
			for (int i = 0; i < node_list.getLength(); i++)
			{
				FieldItem field = new FieldItem(node_list.item(i));
				if (field.type.equals("Чекбокс") || field.type.equals("Выпадающий список")
					|| field.type.equals("Текст многострочный") || field.type.equals("Текст"))
				{
					fieldList.add(field);
				}
			}
			return fieldList;
		}

		public FieldItem(@NonNull FieldItem srcField)
		{
			id = srcField.id;
			field_id = srcField.field_id;
			type = srcField.type;
			name = srcField.name;
			value = srcField.value;
		}

		/**
		 * Writes the same tag names that the Node constructor and parseList read. Only name and
		 * value are escaped.
		 */
		public static String toXML(@Nullable FieldItem field)
		{
			if (field == null) return "";

			String res = "<fields_value>";
			res += "<id>" + field.id + "</id>";
			res += "<field_id>" + field.field_id + "</field_id>";
			res += "<type>" + field.type + "</type>";
			res += "<name>" + OrderItem.escapeXML(field.name) + "</name>";
			res += "<value>" + escapeXML(field.value) + "</value>";
			res += "</fields_value>";
			return res;
		}

		@NonNull
		public static ArrayList<FieldItem> copyList(@Nullable ArrayList<FieldItem> srcFields)
		{
			ArrayList<FieldItem> list = new ArrayList<>();
			if (srcFields != null)
			{
				for (FieldItem srcField : srcFields)
				{
					list.add(new FieldItem(srcField));
				}
			}
			return list;
		}
	}

	/**
	 * One discount on an order. type holds the value of the "type-id" tag, which getDescriptionStr
	 * inspects.
	 */
	public static class DiscountItem
	{
		public        String id;
		public        String type;
		public        String description;
		public        String percent;
		public        String amount;

		/**
		 * Builds a discount without an id, leaving id null.
		 */
		public DiscountItem(String type, String description, String percent, String amount)
		{
			this.type = type;
			this.description = description;
			this.percent = percent;
			this.amount = amount;
		}

		public DiscountItem(@NonNull Node node)
		{
			Element elem = (Element) node;
			id = XML.getValue(elem, "id");
			type = XML.getValue(elem, "type-id");
			description = XML.getValue(elem, "description");
			percent = XML.getValue(elem, "percent");
			amount = XML.getValue(elem, "amount");
		}

		public DiscountItem(@NonNull DiscountItem srcDiscount)
		{
			id = srcDiscount.id;
			type = srcDiscount.type;
			description = srcDiscount.description;
			percent = srcDiscount.percent;
			amount = srcDiscount.amount;
		}

		public static String toXML(@Nullable DiscountItem discount)
		{
			if (discount == null) return "";

			String res = "<discount>";
			res += "<id>" + discount.id + "</id>";
			res += "<type-id>" + discount.type + "</type-id>";
			res += "<description>" + OrderItem.escapeXML(discount.description) + "</description>";
			res += "<percent>" + discount.percent + "</percent>";
			res += "<amount>" + discount.amount + "</amount>";
			res += "</discount>";
			return res;
		}

		@NonNull
		public static ArrayList<DiscountItem> copyList(@Nullable ArrayList<DiscountItem> srcDiscounts)
		{
			ArrayList<DiscountItem> list = new ArrayList<>();
			if (srcDiscounts != null)
			{
				for (DiscountItem srcDiscount : srcDiscounts)
				{
					list.add(new DiscountItem(srcDiscount));
				}
			}
			return list;
		}
		
		/**
		 * Wraps each discount in a BasketFieldDiscount, keeping the list order. Null input gives
		 * an empty list.
		 */
		public static List<BasketFieldDiscount> orderDiscountList2discountFieldList(List<DiscountItem> discountList)
		{
			List<BasketFieldDiscount> list = new ArrayList<>();
			if (discountList != null)
			{
				for (DiscountItem discount : discountList)
				{
					list.add(new BasketFieldDiscount(discount));
				}
			}
			return list;
		}

		/**
		 * Adds the percent in parentheses, with no space, only for type "1" with a non-empty
		 * percent. Example: description "Promo", type "1", percent "10" gives "Promo(10%)"; any
		 * other type returns the description unchanged.
		 */
		@NonNull
		public final String getDescriptionStr()
		{
			String discDescr = description;
			if ("1".equals(type) && !Util.isEmpty(percent))
			{
				discDescr += "(" + percent + "%)";
			}
			return discDescr;
		}
	}

	/**
	 * One order line, read-only after construction; all values are kept as the strings read from
	 * XML.
	 */
	public static class OrderProduct
	{
		public final String id;
		public final String variantId;
		public final String productId;
		public final String title;
		public final String quantity;
		public final String salePrice;
		public final String sku;


		public OrderProduct(@NonNull Node node)
		{
			Element elem = (Element) node;
			id = XML.getValue(elem, "id");
			variantId = XML.getValue(elem, "variant-id");
			productId = XML.getValue(elem, "product-id");
			title = XML.getValue(elem, "title");
			quantity = XML.getValue(elem, "quantity");
			salePrice = XML.getValue(elem, "sale-price");
			sku = XML.getValue(elem, "sku");
		}

		/**
		 * Null gives "". The tags match the Node constructor, so a written line reads back field
		 * for field.
		 */
		public static String toXML(@Nullable OrderProduct prod)
		{
			if (prod == null) return "";

			String res = "<order-line>";
			res += "<id>" + prod.id + "</id>";
			res += "<variant-id>" + prod.variantId + "</variant-id>";
			res += "<product-id>" + prod.productId + "</product-id>";
			res += "<title>" + OrderItem.escapeXML(prod.title) + "</title>";
			res += "<quantity>" + prod.quantity + "</quantity>";
			res += "<sale-price>" + prod.salePrice + "</sale-price>";
			res += "<sku>" + OrderItem.escapeXML(prod.sku) + "</sku>";
			res += "</order-line>";
			return res;
		}

		@NonNull
		public static ArrayList<OrderProduct> copyList(@Nullable ArrayList<OrderProduct> srcProducts)
		{
			ArrayList<OrderProduct> list = new ArrayList<>();
			if (srcProducts != null)
			{
				for (OrderProduct srcProduct : srcProducts)
				{
					list.add(srcProduct);
				}
			}
			return list;
		}

		/**
		 * Returns null both for a null argument and for any object that is not an OrderProduct, so
		 * callers only need a single null check.
		 */
		public static OrderProduct castSafe(@Nullable final Object dataItem)
		{
			OrderProduct prod = null;
			if (dataItem instanceof OrderProduct)
			{
				prod = (OrderProduct )dataItem;
			}
			return prod;
		}

		/**
		 * Leaves out the quantity prefix when the quantity is empty or exactly "1". Example:
		 * quantity "3" gives "3 x " followed by the price formatted by Util.fmtPriceWithCurrency.
		 */
		@NonNull
		public final String getPriceStr()
		{
			return (Util.isEmpty(quantity) || "1".equals(quantity) ? "" : (quantity + " x ")) + Util.fmtPriceWithCurrency(salePrice);
		}

		/**
		 * An empty sku gives "", so callers can hide the label; otherwise the sku follows a fixed
		 * prefix.
		 */
		@NonNull
		public final String getSkuStr()
		{
			return Util.isEmpty(sku) ? "" : String.format("Артикул %s", sku);
		}
	}

	/**
	 * Maps the seven known status codes to display labels; any other code is returned unchanged.
	 * status must be non-null, since equals is called on it.
	 */
	public static String getStatusText(String status)
	{
		if (status.equals("new"))
		{
			return "Новый";
		}
		if (status.equals("accepted"))
		{
			return "В обработке";
		}
		if (status.equals("approved"))
		{
			return "Согласован";
		}
		if (status.equals("dispatched"))
		{
			return "Отгружен";
		}
		if (status.equals("delivered"))
		{
			return "Доставлен";
		}
		if (status.equals("declined"))
		{
			return "Отменен";
		}
		if (status.equals("returned"))
		{
			return "Возврат";
		}

		return status;
	}

	/**
	 * declined and returned share one colour; any status that is not listed falls back to the last
	 * value.
	 */
	public static int getStatusBGColor(String status)
	{
		if (status.equals("new"))
		{
			return Color.parseColor("#DDDDDD");
		}
		if (status.equals("accepted"))
		{
			return Color.parseColor("#4D4DFF");
		}
		if (status.equals("approved"))
		{
			return Color.parseColor("#00B2B2");
		}
		if (status.equals("dispatched"))
		{
			return Color.parseColor("#FF73FF");
		}
		if (status.equals("delivered"))
		{
			return Color.parseColor("#00B200");
		}
		if (status.equals("declined") || status.equals("returned"))
		{
			return Color.parseColor("#FF2626");
		}

		return Color.parseColor("#000000");
	}

	/**
	 * "new" and any unlisted status get the same value; the five other listed statuses all share a
	 * second value.
	 */
	public static int getStatusTextColor(String status)
	{
		if (status.equals("new"))
		{
			return Color.parseColor("#000000");
		}
		if (status.equals("accepted"))
		{
			return Color.parseColor("#FFFFFF");
		}
		if (status.equals("approved"))
		{
			return Color.parseColor("#FFFFFF");
		}
		if (status.equals("dispatched"))
		{
			return Color.parseColor("#FFFFFF");
		}
		if (status.equals("delivered"))
		{
			return Color.parseColor("#FFFFFF");
		}
		if (status.equals("declined") || status.equals("returned"))
		{
			return Color.parseColor("#FFFFFF");
		}

		return Color.parseColor("#000000");
	}

	/**
	 * Получить Id цвета фона для списка заказов
	 */
	public static int getOrderBGColorId(String status)
	{
		// Only "new" and "delivered" get their own resources; every other status, including all
		// the other known ones, shares the default.
		switch(status)
		{
		case "new":
			return R.color.order_item_bg_red;
		case "delivered":
			return R.color.order_item_bg_green;
		default:
			return R.color.order_item_bg_gray;
		}
	}

	/**
	 * Получить Id ресурса of нарисованной бумажки со статусом для списка заказов
	 */
	public static int getStickerDrId(String status)
	{
		switch(status)
		{
		case "new":
			// The SDK check picks between two sets of drawables: the "_old" ones are used below
			// HONEYCOMB_MR1. Each status case applies the same test.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? R.drawable.order_item_sticker_red : R.drawable.order_item_sticker_red_old;
		case "delivered":
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? R.drawable.order_item_sticker_green : R.drawable.order_item_sticker_green_old;
		default:
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? R.drawable.order_item_sticker_gray : R.drawable.order_item_sticker_gray_old;
		}
	}

	/**
	 * Получить Id ресурса фона статуса заказа
	 */
	public static int getStatusBGDrId(String status)
	{
		// Same three-way split as getOrderBGColorId, returning status drawables instead of
		// colours.
		switch(status)
		{
		case "new":
			return R.drawable.order_item_status_red;
		case "delivered":
			return R.drawable.order_item_status_green;
		default:
			return R.drawable.order_item_status_gray;
		}
	}

	/**
	 * Получить Id ресурса of нарисованной бумажки со статусом для деталки заказа
	 */
	public static int getDetailStatusBGDrId(String status)
	{
		// Same three-way split, returning the detail-screen drawables.
		switch(status)
		{
		case "new":
			return R.drawable.detail_order_item_status_red;
		case "delivered":
			return R.drawable.detail_order_item_status_green;
		default:
			return R.drawable.detail_order_item_status_gray;
		}
	}

	/**
	 * Форматирует дату/время для отображения в списке/детальном экране заказа.  Отрезает время/секунды.
	 *
	 * @param xmlDatetime строка в формате yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDate(@NonNull String xmlDatetime)
	{
		// Empty input is returned untouched. find accepts the first digit-dash-digit-dash-digit
		// run anywhere in the string, so leading text is allowed.
		if (!Util.isEmpty(xmlDatetime))
		{
			Pattern pattern = Pattern.compile("(\\d+)-(\\d+)-(\\d+)");
			Matcher matcher = pattern.matcher(xmlDatetime);
			if (matcher.find())
			{
				// Reverses the three parts and joins them with dots, so yyyy-MM-dd HH:mm:ss
				// becomes dd.MM.yyyy and the time is dropped. Input without a match is returned as
				// is.
				xmlDatetime = matcher.group(3) + "." + matcher.group(2) + "." + matcher.group(1);
			}
		}
		return xmlDatetime;
	}

	public static String formatDatetime(String datetime)
	{
		// yyyy-MM-dd HH:mm:ss -> dd.MM.yyyy HH:mm
		Pattern pattern = Pattern.compile("(\\d+)-(\\d+)-(\\d+)\\s+(\\d+\\:\\d+)");
		// Seconds are dropped because group 4 captures only hours:minutes. A string with a date
		// but no whitespace and time does not match and is returned unchanged. datetime must be
		// non-null for the matcher.
		Matcher matcher = pattern.matcher(datetime);
		if (matcher.find())
		{
			return   matcher.group(3) + "." + matcher.group(2) + "." + matcher.group(1) +
					" " + matcher.group(4);
		}
		return datetime;
	}
}
