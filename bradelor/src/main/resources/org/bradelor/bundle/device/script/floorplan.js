/*
 * Floorplan editor script (FloorplanServlet): fills the hidden position fields of the save form
 * from the devices placed on the floorplan, and shows or hides a device from the device
 * selector. Uses wz_dragdrop.js (dd.elements).
 */

/**
 * Before the save form posts: dev<id>.x and dev<id>.y get each device's offset from the
 * floorplan's top left corner (-1 for a device not shown), and dev<id>.v "true" or "false".
 */
function getSavePositions(form) {
	var fp = dd.elements.floorplan;
	for (var id in dd.elements) {
		var x = form.elements['dev' + id + '.x'];
		if (id == 'floorplan' || !x) continue;
		var dev = dd.elements[id];
		x.value = dev.visible ? Math.round(dev.x - fp.x) : -1;
		form.elements['dev' + id + '.y'].value = dev.visible ? Math.round(dev.y - fp.y) : -1;
		form.elements['dev' + id + '.v'].value = dev.visible ? 'true' : 'false';
	}
	return true;
}

/**
 * Shows a device on the floorplan; name is its selector's, "sho" + id. A device that had no
 * place on the floorplan is put at its top left corner.
 */
function showDev(name) {
	var dev = dd.elements[name.substring(3)];
	var fp = dd.elements.floorplan;
	if (!dev) return;
	if (dev.x < fp.x || dev.y < fp.y) dev.moveTo(fp.x, fp.y);
	dev.show();
}

/** Hides a device from the floorplan; name is its selector's, "sho" + id. */
function hideDev(name) {
	var dev = dd.elements[name.substring(3)];
	if (dev) dev.hide();
}
