-- Tables of qr_app, with the columns that BaseDatos reads and writes.
CREATE TABLE IF NOT EXISTS `ciudadelas` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `ciudadelas` VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS `info_residentes` (
  `id` VARCHAR(20) NOT NULL,
  `nombres` VARCHAR(100),
  `apellidos` VARCHAR(100),
  `correo` VARCHAR(100),
  `status` CHAR(1),
  `invitacion` CHAR(1),
  `especial` CHAR(1),
  `contrasena` VARCHAR(100),
  `id_ciudadela` INT NOT NULL,
  `fecha_registro` DATETIME,
  PRIMARY KEY (`id`, `id_ciudadela`)
);

CREATE TABLE IF NOT EXISTS `info_visitantes` (
  `id` VARCHAR(20) PRIMARY KEY,
  `nombres` VARCHAR(100),
  `apellidos` VARCHAR(100),
  `contrasena` VARCHAR(100),
  `status` CHAR(1) NOT NULL DEFAULT 'A'
);

CREATE TABLE IF NOT EXISTS `info_invitaciones_norm` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `id_residente` VARCHAR(20),
  `nombres` VARCHAR(100),
  `apellidos` VARCHAR(100),
  `correo` VARCHAR(100),
  `fecha` DATETIME,
  `id_ciudadela` INT
);

CREATE TABLE IF NOT EXISTS `info_invitaciones` (
  `id_table` INT AUTO_INCREMENT PRIMARY KEY,
  `id_residente` VARCHAR(20),
  `id_visitante` VARCHAR(20),
  `nombres` VARCHAR(100),
  `apellidos` VARCHAR(100),
  `correo` VARCHAR(100),
  `fecha_solicitud` DATETIME,
  `fecha_inicio` DATETIME,
  `fecha_hasta` DATETIME,
  `status` CHAR(1) NOT NULL DEFAULT 'A',
  `id_ciudadela` INT
);
