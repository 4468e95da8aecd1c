-- Example data of the transaction database TRANS: one sale order and the report linked to it.
CREATE TABLE SORDER (
	SALE_ORDER VARCHAR(20) NOT NULL PRIMARY KEY,
	CUST_NAME VARCHAR(100),
	AMOUNT DECIMAL(12, 2),
	EMP_CODE VARCHAR(40),
	APPROVER VARCHAR(40)
);
INSERT INTO SORDER VALUES ('SO101', 'Acme Traders', 2500.00, 'E7', 'A9');
INSERT INTO OBJ_LINKS (OBJ_NAME, FORM_NO, FIELD_NAME, LINK_TYPE, TARGET_OBJ_NAME, LINK_ARG, LINK_TITLE) VALUES
	('sorder', '1', 'sale_order', '5', 'sorder_report', 'ORDER_NO=sale_order', 'INV');
