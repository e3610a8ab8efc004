create table if not exists paypal_authorization (
  id int auto_increment primary key,
  correlation_id varchar(32),
  timestamp timestamp,
  ack varchar(32),
  version varchar(16),
  build varchar(32),
  order_external_id varchar(64),
  txn_id varchar(32),
  amount int,
  avs_code varchar(8),
  cvv2_match varchar(8)
);

create table if not exists paypal_capture (
  id int auto_increment primary key,
  correlation_id varchar(32),
  timestamp timestamp,
  ack varchar(32),
  version varchar(16),
  build varchar(32),
  authorization_id int references paypal_authorization(id),
  txn_id varchar(32),
  amount int,
  fee_amount int
);

create table if not exists paypal_canceled_authorization (
  id int auto_increment primary key,
  correlation_id varchar(32),
  timestamp timestamp,
  ack varchar(32),
  version varchar(16),
  build varchar(32),
  authorization_id int references paypal_authorization(id)
);

create table if not exists paypal_refund (
  id int auto_increment primary key,
  correlation_id varchar(32),
  timestamp timestamp,
  ack varchar(32),
  version varchar(16),
  build varchar(32),
  capture_id int references paypal_capture(id),
  txn_id varchar(32),
  amount int,
  fee_amount int
);
