<?xml version="1.0" encoding="UTF-8"?>
<server>
	<!--ARRANJO_DE_PORTA_PADRAO-->
</server>
