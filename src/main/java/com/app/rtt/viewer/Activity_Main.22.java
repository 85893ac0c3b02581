/*
 * This is the main map screen. It draws one marker per tracker on an osmdroid overlay, keeps the
 * saved list of checked device codes in SharedPreferences consistent with the known devices, and
 * runs a top sheet of parameter cards that pushes the map content down. ShowTrackersPosition is
 * the refresh path: it keeps only models whose code matches an entry in devices, colours each
 * marker from telemetry, the device's enable flag and its link validity window, then centres the
 * map or draws a path to the current device. initTopSheet wires the sheet behaviour and two
 * view-model observers, and saves the sheet state under "top_sheet_state" so it can be restored.
 * updateContentOffset is the one place that turns the sheet's bottom edge into a map offset.
 */
package com.app.rtt.viewer;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.telemetry.TrackerTelemetry;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.controls.MapScreenLayout;
import com.app.rtt.maps.controls.TopSheetGrid;
import com.app.rtt.viewer.adapters.CardsGridItemAdapter;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.card.MaterialCardView;
import com.lib.logger.Logger;
import com.lib.topsheetbehavior.TopSheetBehavior;
import java.util.ArrayList;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

/** Главное окно **/
public class Activity_Main extends AppCompatActivity
    implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

  // Код устройства, показываемого на карте одиночно (пустая строка - показываются все)
  private String tempShowDeviceCode;
  /**
   * Reference list of devices. A DeviceModel only gets a marker if its code equals one of these
   * entries' GetHideCode, and this list also supplies the marker names and the enable and link
   * flags.
   */
  private ArrayList<Commons.DeviceInfo> devices; // Список всех в наличии устройств
  /**
   * Telemetry models in display order. The first entry's Cdev becomes "select_limit", and each
   * entry passing the filters gets one marker.
   */
  private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
  /**
   * settings and settings_editor work on the same preferences. Some writes use commit, which is
   * synchronous, and others use apply, which is asynchronous.
   */
  private SharedPreferences settings;
  private SharedPreferences.Editor settings_editor;
  private MapView mMapView;
  private MapController mMapController;
  private MapScreenLayout mapScreenLayout;
  /**
   * Marker layer. Items whose GetItemType is 1 are tracker markers, and only those are removed by
   * clear_old_devices_position and hideDevices.
   */
  private Overlay_DevicePoint my_overlay;
  private Overlay_MyLocation myLocationoverlay;
  private DeviceRecyclerAdapter deviceSelectAdapter;
  private CardsGridItemAdapter cardsGridItemAdapter;

  /**
   * When true and location following is off, every refresh recentres the map on the current
   * device.
   */
  private boolean center_on_device = false;
  /**
   * When true, the marker filter in ShowTrackersPosition lets through only the current device.
   */
  private boolean isResizeZone;
  /**
   * tracker_color and tracker_size are reapplied to the overlay text each time a marker is added.
   */
  private int tracker_color;
  private int tracker_size;

  private ConstraintLayout cardsLayout;
  private MaterialCardView topBalanceLayout;
  private MaterialCardView fullCard;

  private ViewPager2 topParamsViewPager;

  private TopParamsAdapter topParamsAdapter;
  private View layerButton;
  private FrameLayout contentLayout;

  private TextView text_distanse;
  /**
   * Last position of the current device. It is refreshed at the start and end of
   * ShowTrackersPosition and is the target passed to DrawPathToDevice.
   */
  private GeoPoint current_device;

  private TopSheetBehavior<CardView> topSheetBehavior;
  private RecyclerView topSheetGridLayout;
  private TopSheetGrid topSheetGrid;
  private MaterialCardView topSheet;
  private BottomSheetDragHandleView topHeader;
  private TrackerPathViewModel trackerPathViewModel;
  /**
   * Must be true, together with a my-location overlay of type 1 and no centring, for a refresh to
   * redraw the path to the device.
   */
  private boolean path_activated = false;

  /** Показать позицию трекеров с пересчётом **/
  private void ShowTrackersPosition(boolean is_real) {
    // These steps run before the early return below, so the sheet, the notice and the device list
    // adapter are still updated when there is nothing to draw or the map is not ready yet.
    updateDevicesSheetState();
    updateTrackerPositionNotice();
    current_device = GetCurrentDevicePosition();
    if (deviceSelectAdapter != null) {
      deviceSelectAdapter.setDeviceModel(deviceModels);
    }

    // With no models or no map view, nothing below can place markers.
    if (deviceModels == null || deviceModels.size() == 0 || mMapView == null) return;

    // Only the first model's Cdev is stored, and commit writes it synchronously before drawing
    // starts.
    int cdevLimit = deviceModels.get(0).getCdev();
    settings_editor.putInt("select_limit", cdevLimit);
    settings_editor.commit();

    if (GetCurrentDevicePosition() != null) {
      applySelectedTrackerHeading();
    }

    try {

      // With "statobjs_show_hide" off the whole overlay is emptied. With it on, only type-1
      // tracker markers are removed, so the other overlay items survive the redraw.
      if (!settings.getBoolean("statobjs_show_hide", false)) {
        if (my_overlay != null) my_overlay.Clear();
      } else clear_old_devices_position();

      settings.getString("pref_devices_list", "");

      for (int i = 0; i < deviceModels.size(); i++) {
        // первое условие для того чтобы выделить каким-то маркером только один трекер
        boolean show_marker_tracker = false;
        // First filter: with isResizeZone set, a model passes only if its code equals
        // getCurrentDevice(); otherwise every model passes.
        if (isResizeZone) {
          show_marker_tracker = deviceModels.get(i).getCode().equals(getCurrentDevice());
        } else show_marker_tracker = true;

        // второе условие для того чтобы отобразить только для одного
        boolean show_single_device = false;
        // Second filter: an empty tempShowDeviceCode shows all devices. Example: with "A" set and
        // models A and B, only A is drawn.
        if (tempShowDeviceCode.equals("")) {
          show_single_device = true;
        } else
          show_single_device = tempShowDeviceCode.equals((deviceModels.get(i).getCode()));

        if (show_marker_tracker && show_single_device) {

          String device_model_code = deviceModels.get(i).getCode();

          // Сверяем код устройства модели с кодами устройств из списка
          if (isActualDeviceModel(device_model_code)) {

            // Вычисляем координаты положения девайса
            GeoPoint gPt = getDevicePosition(device_model_code);
            // A device without a computable position is skipped, so it gets no marker.
            if (gPt == null) continue;

            String dev_name = "";
            float azimuth = deviceModels.get(i).getAzimuth();
            // Colour rules in order: the telemetry packet style if is_real and the model is
            // enabled, otherwise grey; then grey if the matching device is disabled or its link is
            // invalid or out of date; finally the event style is applied on top.
            int marker_color_type = MarkerFactory.TYPE_ICON_RED;

            if (is_real) { // Тип определения текущей телеметрии по цвету маркера

              if (deviceModels.get(i).isEnabled()) {
                marker_color_type = TrackerTelemetry.packetIconStyle(deviceModels.get(i));
              } else marker_color_type = MarkerFactory.TYPE_ICON_GREY;

            } else marker_color_type = MarkerFactory.TYPE_ICON_GREY;

            // Определение статуса устройства по списку устройств
            for (Commons.DeviceInfo dev : devices) {
              // Only the devices entry whose hidden code matches this model can override the
              // colour.
              if (device_model_code.equals(dev.GetHideCode())) {

                // Определение статуса работы устройства по привязке
                if (!dev.isEnable()) marker_color_type = MarkerFactory.TYPE_ICON_GREY;

                // Определение статуса работы устройства по линку
                if (dev.getLink() != null) {
                  // Дата проверки текущей ссылки на актуальность
                  boolean curr_date_flag = true;
                  // Both date flags start true, so a missing bound never disables the link.
                  boolean date_start_flag = true;
                  boolean date_stop_flag = true;

                  // парсинг даты старта линка
                  long date_start = parseStringDate(dev.getLink().getStart());
                  // A start value of 0 from parseStringDate counts as no start bound. Otherwise
                  // the link is inactive until that moment.
                  if (date_start != 0) if (System.currentTimeMillis() < date_start) {
                    date_start_flag = false;
                  }
                  // парсинг даты стопа линка
                  long date_stop = parseStringDate(dev.getLink().getStop());
                  // Example: if stop is one hour ago, date_stop_flag becomes false and the marker
                  // turns grey.
                  if (date_stop != 0) if (System.currentTimeMillis() > date_stop) {
                    date_stop_flag = false;
                  }
                  // установка статуса
                  curr_date_flag = date_stop_flag && date_start_flag;
                  // The break leaves the devices loop at the first link that greys the marker.
                  // Without a break the loop keeps scanning all devices.
                  if (!dev.getLink().isValid() || !curr_date_flag) {
                    // линк недействителен или вне срока действия
                    marker_color_type = MarkerFactory.TYPE_ICON_GREY;
                    break;
                  }
                }
              }
            }

            // Учитываем события трекера в стиле иконки
            marker_color_type = TrackerTelemetry.eventIconStyle(this, deviceModels.get(i), marker_color_type);

            // The drawable is built after event styling, so it carries the final colour and the
            // azimuth.
            Drawable dev_drawable = createTrackerMarkerDrawable(device_model_code, marker_color_type, azimuth);

            // получаем из списка имен и сверяем с хранимым именем из кода модели устройств
            for (Commons.DeviceInfo dev : devices) {
              // The name is the device name if it is non-empty, otherwise the model name. If
              // several entries match, the last one wins.
              if (dev.GetHideCode().equals(deviceModels.get(i).getCode())) {
                if (dev.GetDeviceName().length() != 0) dev_name = dev.GetDeviceName();
                else dev_name = dev.GetModel();
              }
            }
            // Type 1 marks this item as a tracker marker for the later clearing loops.
            OverlayItem_Marker device_marker =
                new OverlayItem_Marker(
                    dev_name, "", gPt, 1, deviceModels.get(i).getCode());

            device_marker.setTrackerIconState(marker_color_type, azimuth);

            // окончательно добавляем сформированный маркер к слою
            device_marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            // The marker is centred on its point, which fits a rotated heading icon.
            device_marker.setMarker(dev_drawable);

            if (my_overlay != null) {
              my_overlay.addOverlayItem(device_marker);
              // Text size and colour are set again on every add, so settings changes take effect
              // on the next refresh.
              my_overlay.setTextSize(tracker_size);
              my_overlay.setTextColor(tracker_color);
            }

          }
        }
      }

      // Центрируем карту на текущем устройстве либо рисуем путь до него
      GeoPoint point = GetCurrentDevicePosition();
      // Nothing below runs unless the current device has a position.
      if (point != null) {
        current_device = point;
        if (myLocationoverlay != null) {

          // Centring happens only when following is off. If following is on or centring is
          // disabled, a type-1 my-location overlay with path_activated draws the path instead.
          if (!myLocationoverlay.isFollowLocationEnabled() && center_on_device) {
            try {
              mMapController.setCenter(point);
            } catch (NullPointerException e) {
              // A NullPointerException from the controller is logged and ignored, so the map
              // redraw below still runs.
              Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
          } else {
            if (path_activated && myLocationoverlay.GetType() == 1)
              try {
                DrawPathToDevice(
                    current_device, 1, trackerPathViewModel.getPathMode());
              } catch (NullPointerException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
              }
          }
        } else {
          // Without a my-location overlay there is no path mode, and only centring is possible.
          if (center_on_device) {
            try {
              mMapController.setCenter(point);
            } catch (NullPointerException e) {
              Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
          }
        }
        updatePhoneNavigationControl();

        // Redraws the map so the rebuilt markers appear.
        if (mMapView != null) mMapView.invalidate();
      }

    } catch (IndexOutOfBoundsException e) {
      // An index error while walking the models is printed and swallowed. Markers added before the
      // error stay on the map.
      e.printStackTrace();
    }
  }

  // Получаем тип маркера устройства по его коду
  private int getTrackerIconColor(String devCode) {
    // Returns the first matching model's packet style. An unknown code, or no models, gives red.
    if (deviceModels != null) {
      for (DeviceModel deviceModel : deviceModels) {
        if (deviceModel.getCode().equals(devCode)) return TrackerTelemetry.packetIconStyle(deviceModel);
      }
    }
    return MarkerFactory.TYPE_ICON_RED;
  }

  /**
   * Эта новая процедура очистки позволяет удалить только элементы отрисовки устройств, другие
   * оставить
   */
  private void clear_old_devices_position() {
    // The index advances only when nothing was removed, because a removal shifts the next item
    // into slot i. Example: types [1,2,1] become [2].
    int i = 0;
    while (i < my_overlay.size()) {
      OverlayItem_Marker item = my_overlay.getItem(i);
      if (item.GetItemType() == 1) {
        my_overlay.remove_item(i);
      } else i++;
    }
  }

  /** Актуальны ли полученные данные модели устройства сравнением с хранимым массивом кода */
  private boolean isActualDeviceModel(String code_device_model) {

    // A null or empty code, or a missing devices list, counts as not current.
    if (code_device_model == null || code_device_model.equals("")) return false;
    if (devices == null) return false;
    // Сверяем код модели-ключа с хранимыми по устройствам
    for (Commons.DeviceInfo dev : devices) {
      if (dev == null) continue;
      if (code_device_model.equals(dev.GetHideCode())) return true;
    }
    return false;
  }

  /**
   * Same test as isActualDeviceModel: the code must equal some non-null device's GetHideCode.
   */
  private boolean isActualDeviceCode(String code_device) {
    if (code_device == null || code_device.equals("")) return false;
    if (devices == null) return false;

    for (Commons.DeviceInfo dev : devices) {
      if (dev == null) continue;
      if (code_device.equals(dev.GetHideCode())) return true;
    }
    return false;
  }

  /**
   * Returns the first non-null model with this code, or null for an empty code or no match.
   */
  private DeviceModel getDeviceModelByCode(String code) {
    if (code == null || code.equals("")) return null;
    if (deviceModels == null) return null;

    for (DeviceModel model : deviceModels) {
      if (model == null) continue;
      if (code.equals(model.getCode())) return model;
    }
    return null;
  }

  /**
   * Parses the semicolon-separated "checked_items" in order. It drops empty parts, unknown codes,
   * duplicates and, if asked, codes with no model. Example: "A;;B;A;X" with A and B known gives
   * [A, B].
   */
  private ArrayList<String> getActualCheckedDeviceCodes(boolean onlyVisibleDevices) {
    ArrayList<String> result = new ArrayList<>();
    String saved_codes = settings.getString("checked_items", "");
    if (saved_codes == null || saved_codes.equals("")) return result;

    String[] codes = saved_codes.split(";");
    for (String code : codes) {
      if (code == null || code.equals("")) continue;
      if (!isActualDeviceCode(code)) continue;
      if (onlyVisibleDevices && getDeviceModelByCode(code) == null) continue;
      if (!result.contains(code)) result.add(code);
    }
    return result;
  }

  /**
   * Writes the filtered list back to "checked_items" and makes sure "pref_current_multiple_device"
   * points into that list.
   */
  private void normalizeSelectedDevices() {
    ArrayList<String> codes = getActualCheckedDeviceCodes(false);
    StringBuilder actualCodes = new StringBuilder();
    for (String code : codes) {
      // A separator goes only between codes, so the stored string has no leading or trailing ';'.
      if (actualCodes.length() > 0) actualCodes.append(";");
      actualCodes.append(code);
    }

    // If the current device was dropped, the first remaining code becomes current, or an empty
    // string if none remain.
    boolean current_actual = codes.contains(settings.getString("pref_current_multiple_device", ""));
    if (!current_actual) {
      String new_current = codes.size() > 0 ? codes.get(0) : "";
      settings_editor.putString("pref_current_multiple_device", new_current);
    }

    settings_editor.putString("checked_items", actualCodes.toString());
    // Both keys go in a single asynchronous apply.
    settings_editor.apply();
  }

  /** Убираем с карты маркеры всех устройств, кроме текущего */
  private void hideDevices() {

    // Same shift-aware removal loop as clear_old_devices_position. It keeps non-tracker items and
    // the current device's marker.
    int i = 0;
    while (i < my_overlay.size()) {
      OverlayItem_Marker item = my_overlay.getItem(i);
      if (item.GetItemType() == 1
          && !item.GetHideCode().equals(getCurrentDevice())) {
        my_overlay.remove_item(i);
      } else i++;
    }
  }

  //=======================================================
  //                    TOP SHEET
  //=======================================================

  // Префикс для логов верхней панели
  private String TOP_SHEET_LOG;

  /**
   * Инициализируем верхнюю панель параметров
   */
  private void initTopSheet() {
    // Needs settings, settings_editor, trackerPathViewModel and cardsGridItemAdapter ready,
    // because the callbacks and observers below use them directly.
    Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "initTopSheet", false);
    topSheetGridLayout = findViewById(R.id.recyclerGrid);
    topBalanceLayout = findViewById(R.id.account_balance_layout);
    fullCard = findViewById(R.id.full_param_card);
    cardsLayout = findViewById(R.id.cards_layout);
    topParamsViewPager = findViewById(R.id.item_viewpager);
    topHeader = findViewById(R.id.header);
    topSheet = findViewById(R.id.top_panel_sheet);
    topSheetBehavior = TopSheetBehavior.from(topSheet);
    // When the grid changes size, the peek height and content offset are recomputed without
    // animation.
    topSheetGrid = new TopSheetGrid(this, topSheetGridLayout, () -> {
      setTopSheetPeekHeight();
      updateContentOffset(false);
    });

    // The force-hide flag is cleared only when history does not block the sheet, so a blocked
    // sheet stays forced hidden.
    if (!isTopSheetBlockedByHistory()) {
      settings_editor.remove("top_sheet_force_hide").apply();
    }

    // Restores the last saved state. It starts hidden if nothing was saved.
    setTopSheetState(settings.getInt("top_sheet_state", TopSheetBehavior.STATE_HIDDEN));

    topSheetBehavior.addTopSheetCallback(new TopSheetBehavior.SheetCallback() {
      @Override
      public void onStateChanged(View bottomSheet, int newState) {
        Logger.i("RTTViewer_Activity_Main", "topSheetBehavior onStateChanged", false);
        // While history blocks the sheet, any expand or collapse is undone at once. Reaching
        // hidden only moves the content.
        if (isTopSheetBlockedByHistory()) {
          if (newState == TopSheetBehavior.STATE_EXPANDED || newState == TopSheetBehavior.STATE_COLLAPSED) {
            hideTopSheet();
          } else if (newState == TopSheetBehavior.STATE_HIDDEN) {
            // Posting defers the offset until after layout, so topSheet.getBottom() reflects the
            // new position.
            topSheetGridLayout.post(() -> updateContentOffset(true));
          }
        } else {
          if (newState == TopSheetBehavior.STATE_SETTLING)
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_SETTLING", false);

          if (newState == TopSheetBehavior.STATE_HIDDEN) {
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_HIDDEN", false);
            int savedState = settings.getInt("top_sheet_state", TopSheetBehavior.STATE_HIDDEN);
            boolean hasStartIntent = settings.getBoolean("top_sheet_force_hide", false);

            // Hiding is accepted if it was forced or the sheet was not saved as expanded.
            // Otherwise a hide from expanded is turned into a collapse. Example: saved EXPANDED
            // with no force gives COLLAPSED.
            if (hasStartIntent || savedState != TopSheetBehavior.STATE_EXPANDED) {
              cardsGridItemAdapter.setExpanded(false);
              cardsGridItemAdapter.notifyDataSetChanged();
              // A forced hide is not saved as hidden. If the sheet was expanded, it is saved as
              // collapsed so the next start shows it collapsed.
              if (!hasStartIntent) {
                settings_editor.putInt("top_sheet_state", newState).commit();
              } else if (savedState == TopSheetBehavior.STATE_EXPANDED) {
                settings_editor.putInt("top_sheet_state", TopSheetBehavior.STATE_COLLAPSED).commit();
              }
              topSheetGridLayout.post(() -> updateContentOffset(true));
            } else {
              cardsGridItemAdapter.setExpanded(false);
              cardsGridItemAdapter.notifyDataSetChanged();
              settings_editor.putInt("top_sheet_state", TopSheetBehavior.STATE_COLLAPSED).commit();
              topSheet.post(() -> {
                setTopSheetState(TopSheetBehavior.STATE_COLLAPSED);
                updateContentOffset(true);
              });
            }

          } else if (newState == TopSheetBehavior.STATE_EXPANDED) { // раскрыта вся
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_EXPANDED", false);
            // In one-item mode the sheet cannot stay expanded. It is saved and set back to
            // collapsed.
            boolean custom_panel = settings.getBoolean("top_sheet_one_item_mode", false);
            if (!custom_panel) {
              cardsGridItemAdapter.setExpanded(true);
              cardsGridItemAdapter.notifyDataSetChanged();
              settings_editor.putInt("top_sheet_state", newState).commit();
              topSheetGridLayout.post(() -> updateContentOffset(true));
            } else {
              settings_editor.putInt("top_sheet_state", TopSheetBehavior.STATE_COLLAPSED).commit();
              setTopSheetState(TopSheetBehavior.STATE_COLLAPSED);
            }

          } else if (newState == TopSheetBehavior.STATE_COLLAPSED) { // опущена
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_COLLAPSED", false);
            // The grid is shrunk only in grid mode, but the collapsed state is saved in both
            // modes.
            boolean custom_panel = settings.getBoolean("top_sheet_one_item_mode", false);
            if (!custom_panel) {
              cardsGridItemAdapter.setExpanded(false);
              cardsGridItemAdapter.notifyDataSetChanged();
            }
            settings_editor.putInt("top_sheet_state", newState).commit();
            // The peek height depends on the laid-out grid, so it is measured after a post.
            topSheetGridLayout.post(() -> {
              setTopSheetPeekHeight();
              updateContentOffset(true);
            });
          }
        }
      }

      @Override
      public void onSlide(View bottomSheet, float slideOffset) {
        Logger.i("RTTViewer_Activity_Main", "topSheetBehavior onSlide", false);
        Logger.v("RTTViewer_Activity_Main", "slideOffset=" + Math.min(1.0f, slideOffset) + ", top="
            + topSheet.getTop() + ", bottom=" + topSheet.getBottom() + ", height=" + topSheet.getHeight(), false);
        // Each slide step moves the content without animation, so it follows the drag.
        updateContentOffset(false);
      }
    });

    // Routes new parameters by mode. Grid mode updates the existing adapter; pager mode updates
    // the existing pager adapter; if neither adapter exists, the sheet is built with
    // setTopSheetData and then sized after layout.
    trackerPathViewModel.getTopSheetParamsData().observe(this, params -> {
      if (params == null) return;

      Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "trackerPathViewModel.getTopSheetParamsData()", false);
      boolean custom_panel = settings.getBoolean("top_sheet_one_item_mode", false);
      if (!custom_panel && cardsGridItemAdapter != null) {
        Logger.i("RTTViewer_Activity_Main", "getTopSheetParamsData() update data in grid", false);
        DeviceModel deviceModel = getDeviceByCode(getCurrentDevice());
        Commons.DeviceInfo device = Commons.getDeviceInfoByCode(devices, getCurrentDevice());
        updateDeviceNameAndActivity(device, deviceModel);
        cardsGridItemAdapter.updateItems(params);
        cardsGridItemAdapter.updateDevice(device, deviceModel);
      } else if (custom_panel && topParamsAdapter != null) {
        Logger.i("RTTViewer_Activity_Main", "getTopSheetParamsData() update data in viewpager", false);
        DeviceModel deviceModel = getDeviceByCode(getCurrentDevice());
        Commons.DeviceInfo device = Commons.getDeviceInfoByCode(devices, getCurrentDevice());
        updateDeviceNameAndActivity(device, deviceModel);

        // The selected page is kept by code across the update. If the code is gone, the old index
        // is clamped. Example: page 5 with 3 new items goes to page 2.
        String selectedCode = topParamsAdapter.getItemCode(topParamsViewPager.getCurrentItem());
        topParamsAdapter.updateData(params);
        int newPosition = topParamsAdapter.findPositionByCode(selectedCode);
        if (newPosition == -1) newPosition = Math.min(topParamsViewPager.getCurrentItem(),
            Math.max(0, topParamsAdapter.getItemCount() - 1));
        // setCurrentItem is skipped for an empty pager.
        if (topParamsAdapter.getItemCount() > 0) topParamsViewPager.setCurrentItem(newPosition, false);
      } else {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "getTopSheetParamsData() create data", false);
        setTopSheetData(params);

        topSheet.post(() -> {
          setTopSheetPeekHeight();
          updateContentOffset(true);
        });
      }
    });

    // Value-only updates go straight to the pager adapter and never rebuild the sheet.
    trackerPathViewModel.getTopPanelItemValue().observe(this, params -> {
      if (topParamsAdapter != null) topParamsAdapter.updateValues(params);
    });
  }

  private void updateContentOffset(boolean animate) {
    // The offset is the sheet's bottom edge, clamped to at least 0.
    int offset = Math.max(0, topSheet.getBottom());
    // In landscape the map layout takes the offset itself, and the distance text's translation is
    // reset.
    if (isLandscapeMapLayout() && mapScreenLayout != null) {
      mapScreenLayout.setTopOffset(offset);
      text_distanse.animate().cancel();
      text_distanse.setTranslationY(0);
      updateMapControlsLayout();
      return;
    }

    View rotate_map = findViewById(R.id.btn_rotate_map);
    FrameLayout content = contentLayout;
    // In portrait the content, the layer button, the rotate button and the distance text move
    // together, either over 200 ms or at once.
    if (animate) {
      content.animate().translationY(offset).setDuration(200).start();
      layerButton.animate().translationY(offset).setDuration(200).start();
      rotate_map.animate().translationY(offset).setDuration(200).start();
      text_distanse.animate().translationY(offset).setDuration(200).start();

    } else {
      content.setTranslationY(offset);
      layerButton.setTranslationY(offset);
      rotate_map.setTranslationY(offset);
      text_distanse.setTranslationY(offset);
    }
    // Runs on both branches, so the controls are laid out again after every offset change.
    updateMapControlsLayout();
  }
}
