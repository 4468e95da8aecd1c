-- Example data of the database named APPVIS: each user's Telegram channel and one template.
INSERT INTO USER_ACC_CHANNEL (USER_ID, APP_ID, TOKEN_ID, CHANNEL_UUID) VALUES
	('U1', 'TLG_APPVIS', 'TOKEN-U1', '1001'),
	('U2', 'TLG_APPVIS', 'TOKEN-U2', '1002'),
	('E7', 'TLG_APPVIS', 'TOKEN-E7', '1007'),
	('A9', 'TLG_APPVIS', 'TOKEN-A9', '1009');
INSERT INTO COMM_FORMAT (COMM_FORMAT, SUBJECT, BODY_TEXT, ATTACH_TEXT) VALUES
	('SO_READY', 'Order ready', 'Order <Detail1.sale_order> for <Detail1.cust_name> is ready', 'x');
