<?xml version="1.0" encoding="UTF-8"?>
<!-- The page of one element (<id>.xml): its data, properties, references, then what its type adds. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:docu="urn:emds:docu">
  <xsl:import href="reference_manager.xslt"/>
  <xsl:import href="docu.xslt"/>
  <xsl:template match="/docu:element.docu/docu:element">
    <html>
      <body>
        <h3><xsl:value-of select="docu:name"/> (<xsl:value-of select="docu:type"/>)</h3>
        <p><xsl:value-of select="docu:description"/></p>
        <table border="1">
          <xsl:for-each select="docu:properties/docu:property">
            <tr><td><xsl:value-of select="docu:name"/></td><td><xsl:value-of select="docu:value"/></td></tr>
          </xsl:for-each>
        </table>
        <h4>References</h4>
        <ul><xsl:apply-templates select="docu:references/docu:reference"/></ul>
        <h4>Referred to by</h4>
        <ul><xsl:apply-templates select="docu:referrers/docu:reference"/></ul>
        <xsl:if test="docu:documentation">
          <h4>Documentation</h4>
          <ul><xsl:apply-templates select="docu:documentation/docu:reference"/></ul>
        </xsl:if>
        <xsl:apply-templates select="*[not(self::docu:name or self::docu:description or self::docu:id or self::docu:type
            or self::docu:properties or self::docu:references or self::docu:referrers or self::docu:documentation)]"
            mode="type"/>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
