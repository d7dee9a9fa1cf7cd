<?xml version="1.0" encoding="UTF-8"?>
<!-- A reference to another element: a link to that element's page of the same folder. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:docu="urn:emds:docu">
  <xsl:template match="docu:reference">
    <li>
      <a href="{docu:id}.xml"><xsl:value-of select="docu:name"/></a>
      <xsl:text> (</xsl:text><xsl:value-of select="docu:type"/><xsl:text>)</xsl:text>
      <xsl:if test="docu:role"><xsl:text> </xsl:text><xsl:value-of select="docu:role"/></xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
